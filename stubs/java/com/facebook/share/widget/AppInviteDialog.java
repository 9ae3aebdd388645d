/*
 * Stand-in for the Facebook SDK's AppInviteDialog (share stand-in, no Facebook service): it can
 * always show, and showing starts an ACTION_SEND chooser with the invite's app link.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, content.getApplinkUrl());
        activity.startActivity(Intent.createChooser(send, "Invite friends"));
    }
}
