/*
 * Checks the Facebook path. Inviting while logged out first logs in and then starts a share
 * chooser. The user's picture is then fetched from graph.facebook.com through the StubServer into
 * the cache directory. Logout clears both the login and the picture path.
 */
package org.cocos2dx.help.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Facebook login, invite, picture and logout. */
@RunWith(RobolectricTestRunner.class)
public class PubFacebookTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Test
    public void inviteLogsInFirstThenInvitesAndThePictureIsDownloaded() throws Exception {
        Game.start();
        assertEquals(0, DreamPub.of_facebook_is_logined());
        DreamPub.of_facebook_invite();
        Intent chooser = Game.nextStarted();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(1, DreamPub.of_facebook_is_logined());

        // The download runs off the main thread, and the picture path stays empty until it is
        // done.
        Game.await("the picture", () -> !DreamPub.of_facebook_get_user_pic().isEmpty());
        String uid = DreamPub._facebook.is_user_id;
        String picture = DreamPub.of_facebook_get_user_pic();
        // The cached file is named by the user id that DreamPub._facebook holds.
        assertEquals(new File(DreamPub._activity.getCacheDir(), "facebook_" + uid + ".png").getPath(), picture);
        assertTrue(StubServer.logText().contains("GET graph.facebook.com/" + uid + "/picture"));
        // Both the user's picture request and the image file request reached the server.
        assertTrue(StubServer.logText().contains("GET graph.facebook.com/res/1/picture.png"));

        DreamPub.of_facebook_logout();
        assertEquals(0, DreamPub.of_facebook_is_logined());
        assertEquals("", DreamPub.of_facebook_get_user_pic());
    }
}
