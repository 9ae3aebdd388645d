/*
 * Takes a URL from the start intent's "download_url" extra, turns its last path segment into a
 * file name, and then does one of two things. If no APK with that name exists at the checked path,
 * it queues the download with the system DownloadManager. Otherwise it opens the existing file
 * with the package-archive view intent. The service stops itself after every start, usable URL or
 * not, because the transfer then runs inside DownloadManager.
 */
package com.valtedor.lib;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import core.internal.FileNameUtils;
import core.internal.StorageUtils;

import java.io.File;

public class DownloadService extends Service {

    private String downloadUrl;
    private String fileName;
    private long downloadId;
    private DownloadManager downloadManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
        } else {
            downloadUrl = intent.getStringExtra("download_url");
            // Only URLs that are non-empty and contain "http" somewhere are handled; anything else
            // just stops the service.
            if ((!TextUtils.isEmpty(downloadUrl)) && (downloadUrl.indexOf("http") != -1)) {
                int index = downloadUrl.lastIndexOf("/") == -1 ? 0 : downloadUrl.lastIndexOf("/") + 1;
                String url = downloadUrl.substring(index);
                fileName = FileNameUtils.toFileName(url);
                startDownload();
                // DownloadManager goes on with the download: the service has nothing left to do.
                stopSelf();
            } else {
                stopSelf();
            }
        }
        // A null intent, which a sticky restart can deliver, only stops the service again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void startDownload() {

        // The path checked is fileName plus ".apk" in a "download" folder. That folder is on
        // external storage when StorageUtils reports it available, otherwise in the app's private
        // files directory.
        String path = StorageUtils.isExternalStorageAvailable() ? Environment.getExternalStorageDirectory() + File.separator + "download" + File.separator + fileName + ".apk" : getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "download" + File.separator + fileName + ".apk";
        File apkFile = new File(path);
        if(!apkFile.exists()){ // 没下载过
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setTitle("apk download success");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType("application/vnd.android.package-archive");
            // The queued file is named fileName plus ".apk" in the public Downloads directory.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName + ".apk");

            // enqueue returns at once with the request id. The system service does the transfer
            // and keeps its notification after completion, which is set above for Honeycomb and
            // later.
            downloadId = downloadManager.enqueue(request);
        } else { // 已下载
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 启动activity的时候必须在intent上添加此flag
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            startActivity(intent);
        }

    }
}
