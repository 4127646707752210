/*
 * Tests of the user-center screen in the logged-out state, the logged-in state and an
 * expired-token state, all against the ServerTest server. loggedIn stores a login before the
 * screen starts and waits until the reminder count is shown, which marks the end of the user-info
 * request. Most tests then tap a row and check either the activity it starts or the server state
 * it changes. A small ContentProvider stands in for the picture picker, so the avatar upload can
 * run from start to finish.
 */
package com.ralterex.etravel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralterex.etravel.Host;
import com.ralterex.etravel.R;
import com.ralterex.etravel.ServerTest;
import com.ralterex.etravel.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class UserCenterActivityTest extends ServerTest {

	@SuppressWarnings("unchecked")
	private Map<String, Object> user() {
		return (Map<String, Object>) ((List<Object>) server.data.get("users")).get(0);
	}

	private static String text(UserCenterActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int icon(UserCenterActivity a, int id) {
		// Gives the drawable resource an ImageView was set from, which is how the push switch's
		// state is read.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String next(UserCenterActivity a) {
		// getNextStartedActivity removes the intent it returns, so each call sees the next launch
		// in turn.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private UserCenterActivity loggedIn() {
		Host.logIn(server, RuntimeEnvironment.getApplication());
		UserCenterActivity activity = Robolectric.setupActivity(UserCenterActivity.class);
		// The reminder count becomes visible only after the server answers, so once it shows, the
		// other fields are filled in too.
		Host.waitFor(() -> activity.findViewById(R.id.tv_user_remind_num).getVisibility() == View.VISIBLE);
		return activity;
	}

	@Test
	public void loggedOutOffersLoginAndRegister() {
		UserCenterActivity activity = Robolectric.setupActivity(UserCenterActivity.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lin_login_no).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_logout).getVisibility());
		activity.findViewById(R.id.gologoin).performClick();
		// Login sends no result extra, so the -1 default comes back; register sends 1, the value
		// LoginActivity takes as its register mode.
		assertEquals(-1, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("result", -1));
		activity.findViewById(R.id.goregister).performClick();
		assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("result", -1));
		activity.findViewById(R.id.user_login).performClick();
		assertEquals(LoginActivity.class.getName(), next(activity));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void loggedInCenterAndItsLinks() throws Exception {
		// Two collected ids in the user record should be counted as "2" on the screen.
		user().put("collect", new java.util.ArrayList<Object>(java.util.Arrays.asList("3", "5")));
		UserCenterActivity activity = loggedIn();
		assertEquals("traveler", text(activity, R.id.tv_username));
		assertEquals("2", text(activity, R.id.tv_user_collection_num));
		assertEquals("2", text(activity, R.id.tv_user_remind_num));
		// shezhi_01 is the icon shown while mem_push is 1, as the push test below confirms.
		assertEquals(R.drawable.shezhi_01, icon(activity, R.id.img_push));

		activity.findViewById(R.id.goto_collect).performClick();
		Intent collect = shadowOf(activity).getNextStartedActivity();
		assertEquals(CollectActivity.class.getName(), collect.getComponent().getClassName());
		assertTrue(collect.getStringExtra("tiezi_url").startsWith(server.base + "home.php"));
		activity.findViewById(R.id.mymessage_tixin).performClick();
		assertEquals(MyRemindActivity.class.getName(), next(activity));
		activity.findViewById(R.id.goto_feedback).performClick();
		assertEquals(FeedbackActivity.class.getName(), next(activity));
		activity.findViewById(R.id.lin_user_us).performClick();
		assertEquals(AboutUsActivity.class.getName(), next(activity));
		activity.findViewById(R.id.lin_user_recommendapp).performClick();
		assertEquals(RecommendAppActivity.class.getName(), next(activity));
		activity.findViewById(R.id.user_login).performClick();
		assertEquals(UpdateUserMessageActivity.class.getName(), next(activity));

		activity.findViewById(R.id.lin_user_version).performClick();
		Host.waitFor(() -> "当前为最新版本!".equals(ShadowToast.getTextOfLatestToast()));

		activity.findViewById(R.id.lin_user_share).performClick();
		// The share chooser opens only after a request completes, so the test waits for a started
		// activity.
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals("E旅行，发现超值特价", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		File cache = new File(Environment.getExternalStorageDirectory(), "Etravel");
		cache.mkdirs();
		File cached = new File(cache, "old.png");
		new FileOutputStream(cached).close();
		// Files under the Etravel folder on external storage are deleted during the click, but the
		// toast comes after a delay that 2100 ms of looper time covers.
		activity.findViewById(R.id.lin_user_clear).performClick();
		assertFalse(cached.exists());
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		assertEquals("成功清除!", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.btn_logout).performClick();
		// Logout asks for confirmation in a dialog. Confirming clears the local token, and the
		// empty token table shows the server dropped it too.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		Host.waitFor(() -> Common.getSharedPreferences(activity).getString("_USER_TOKEN", "").isEmpty());
		assertTrue(server.tokens.isEmpty());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lin_login_no).getVisibility());
	}

	@Test
	public void pushSwitchFollowsTheServer() {
		UserCenterActivity activity = loggedIn();
		// Each tap flips mem_push on the server; the icon changes only after the reply, from 01
		// (on) to 02 (off) and back.
		activity.findViewById(R.id.img_push).performClick();
		Host.waitFor(() -> icon(activity, R.id.img_push) == R.drawable.shezhi_02);
		assertEquals(0, user().get("mem_push"));
		activity.findViewById(R.id.img_push).performClick();
		Host.waitFor(() -> icon(activity, R.id.img_push) == R.drawable.shezhi_01);
		assertEquals(1, user().get("mem_push"));
	}

	@Test
	public void expiredTokenClearsTheLogin() {
		// ended is a token the server never issued, so the screen removes the stored id and token
		// and falls back to the logged-out view.
		Common.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("_USER_ID", "1001")
				.putString("_USER_NAME", "traveler").putString("_USER_TOKEN", "ended").commit();
		UserCenterActivity activity = Robolectric.setupActivity(UserCenterActivity.class);
		Host.waitFor(() -> Common.getSharedPreferences(activity).getString("_USER_ID", "").isEmpty());
		assertEquals("", Common.getSharedPreferences(activity).getString("_USER_TOKEN", ""));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lin_login_no).getVisibility());
	}

	/** The device's picture store as the host would answer the chosen picture. */
	public static class Pictures extends ContentProvider {
		/**
		 * Static so the test can set it before Robolectric creates the provider; query and
		 * openFile both read it, so it must be set before the picker result is delivered.
		 */
		static File picture;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// One row, whose DATA column holds the file path, is what the screen reads when it
			// resolves the chosen picture.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picture.getAbsolutePath() });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not needed for picking, so they do nothing and report zero rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aFailedShareKeepsTheButton() {
		UserCenterActivity activity = loggedIn();
		// With the server stopped, the share request fails. The check that follows shows the row
		// keeps its click listener, so sharing can be tried again.
		server.stop();
		activity.findViewById(R.id.lin_user_share).performClick();
		Host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertTrue(activity.findViewById(R.id.lin_user_share).hasOnClickListeners());
	}

	@Test
	public void avatarTapPicksAndUploadsAPicture() throws Exception {
		UserCenterActivity activity = loggedIn();
		Pictures.picture = new File(activity.getCacheDir(), "me.png");
		try (FileOutputStream out = new FileOutputStream(Pictures.picture)) {
			// A 300 by 300 PNG gives the screen a real image to decode and upload.
			Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Registers the provider under the authority used by the content URI returned below.
		Robolectric.setupContentProvider(Pictures.class, "pictures.test");

		activity.findViewById(R.id.img_userhead).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_photo_1).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://pictures.test/1")));
		Host.waitFor(() -> !server.uploads.isEmpty());
		Host.waitFor(() -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// The stored avatar path begins with the user id 1001, which shows the upload was tied to
		// the logged-in account.
		assertTrue(((String) user().get("mem_img")).startsWith("files/avatar-1001"));
	}
}
