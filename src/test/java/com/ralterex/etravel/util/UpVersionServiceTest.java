/*
 * Tests of the update check and the download service. SpecialActivity asks the server for its
 * version record; a newer ver_num shows a dialog, and its button starts UpVersionService with the
 * target file path and the download URL. The service is then created and started by hand, since
 * Robolectric only records started services. It either saves the file and starts an install
 * intent, or shows a failure toast and stops itself.
 */
package com.ralterex.etravel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.ralterex.etravel.Host;
import com.ralterex.etravel.R;
import com.ralterex.etravel.ServerTest;
import com.ralterex.etravel.special.SpecialActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

public class UpVersionServiceTest extends ServerTest {
	private Application app;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
	}

	@SuppressWarnings("unchecked")
	private void serverVersion(int number, String url) {
		// Changes the server's version record in place, so it must run before the screen makes its
		// request.
		Map<String, Object> version = (Map<String, Object>) server.data.get("version");
		version.put("ver_num", number);
		version.put("ver_url", url);
	}

	private AlertDialog startAndWaitForTheCheck() {
		Robolectric.setupActivity(SpecialActivity.class);
		Host.waitFor(() -> server.calls.stream().anyMatch(c -> "version".equals(c.get("model"))));
		// Waits for the version call, then gives a reply 200 ms to raise a dialog; if none
		// appears, this returns null.
		Host.settle(200);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerVersionDownloadsAndOffersTheInstall() {
		// Version 2 gets a dialog and version 1 does not, so the installed app counts as version
		// 1.
		serverVersion(2, "files/etravel-2.apk");
		AlertDialog dialog = startAndWaitForTheCheck();
		assertTrue(dialog.isShowing());
		assertEquals("2", ((TextView) dialog.findViewById(R.id.tv_version_num)).getText().toString());

		dialog.findViewById(R.id.btn_version_up).performClick();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(UpVersionService.class.getName(), service.getComponent().getClassName());
		File apk = new File(service.getStringExtra("appname"));
		// The relative ver_url is resolved against the server base.
		assertEquals(server.base + "files/etravel-2.apk", service.getStringExtra("url"));

		Robolectric.buildService(UpVersionService.class, service).create().startCommand(0, 1);
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		// The complete 64 KiB body reaches disk before the install intent is sent.
		assertEquals(64 * 1024, apk.length());
	}

	@Test
	public void currentVersionShowsNoDialog() {
		serverVersion(1, "files/etravel-2.apk");
		assertNull(startAndWaitForTheCheck());
	}

	@Test
	public void failedDownloadSaysSoAndStops() {
		// The brackets in the name test a file name with unusual characters. The missing path
		// makes the download fail.
		File apk = new File(app.getExternalFilesDir(null), "etravel[3].apk");
		Intent service = new Intent(app, UpVersionService.class).putExtra("appname", apk.getAbsolutePath())
				.putExtra("url", server.base + "files/missing.apk");
		UpVersionService running = Robolectric.buildService(UpVersionService.class, service).create().startCommand(0, 1).get();
		Host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertTrue(shadowOf(running).isStoppedBySelf());
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		// A failed download leaves no file behind and starts no install.
		assertFalse(apk.exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
