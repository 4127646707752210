/*
 * Downloads a file in the background, showing an ongoing notification with a percentage and a
 * progress bar, then opens the result for installation or reports a failure. onStartCommand builds
 * the notification and starts a worker thread. That thread writes the file and posts progress and
 * the final result through handler to the main thread. There, showProgress updates the shared
 * views and the notification, and finishDownload removes the notification, starts the installer or
 * deletes the file, and stops the service.
 */
package com.ralterex.etravel.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ralterex.etravel.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：下载 url 到 appname 指定的文件，通知栏显示进度，完成后打开安装
 */
public class UpVersionService extends Service {
	private static final int NOTIFICATION_ID = 1580;
	/**
	 * Created on the main thread with the service, so runnables posted from the download thread
	 * run there.
	 */
	private final Handler handler = new Handler();
	private NotificationManager manager;
	private Notification notification;
	private RemoteViews views;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// appname is used as the target file path itself; download creates its parent directories.
		final String appname = intent.getStringExtra("appname");
		final String url = intent.getStringExtra("url");
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		views = new RemoteViews(getPackageName(), R.layout.notification_upversion);
		views.setTextViewText(R.id.tv_notification_title, "E旅行 正在下载");
		notification = new Notification.Builder(this).setSmallIcon(R.drawable.icon)
				.setContent(views).setOngoing(true).build();
		// Posts the notification at 0% before the thread starts, so it appears at once.
		showProgress(0);
		new Thread() {
			public void run() {
				final boolean ok = download(url, new File(appname));
				handler.post(new Runnable() {
					public void run() {
						finishDownload(ok, new File(appname));
					}
				});
			}
		}.start();
		// With START_NOT_STICKY, the download is not restarted if the process is killed.
		return START_NOT_STICKY;
	}

	private void showProgress(int percent) {
		views.setTextViewText(R.id.tv_notification_progress, percent + "%");
		views.setProgressBar(R.id.probar_progress, 100, percent, false);
		// Using the same id each time replaces the one notification instead of adding new ones.
		manager.notify(NOTIFICATION_ID, notification);
	}

	private boolean download(String url, File file) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// This is -1 when the server sends no length; the percentage then stays 0 and no
			// progress is posted.
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			long done = 0;
			int shown = 0;
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				done += n;
				final int percent = length > 0 ? (int) (done * 100 / length) : 0;
				// Posts only after a rise of 5 points or more, so a 1 MB file read in 8 KB chunks
				// updates about 20 times rather than about 128.
				if (percent >= shown + 5) {
					shown = percent;
					handler.post(new Runnable() {
						public void run() {
							showProgress(percent);
						}
					});
				}
			}
			out.close();
			in.close();
			// The status is checked after the body has been read; any code but 200 counts as a
			// failure, and finishDownload then deletes the file.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			return false;
		}
	}

	private void finishDownload(boolean ok, File file) {
		// Cancelled whatever the outcome, because a notification posted as ongoing cannot be
		// swiped away.
		manager.cancel(NOTIFICATION_ID);
		if (ok) {
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(install);
		} else {
			file.delete();
			Toast toast = Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		stopSelf();
	}
}
