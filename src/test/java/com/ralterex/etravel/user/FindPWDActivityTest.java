/*
 * Robolectric tests of the password-recovery screen against the fake server inherited from
 * ServerTest. Asking for a code starts a countdown. The code the server stored on its first user
 * record is then typed back with a new password, and the screen finishes once the server holds
 * that password. Input checks show toasts before any request is made, and a wrong code leaves the
 * stored password as it was.
 */
package com.ralterex.etravel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralterex.etravel.Host;
import com.ralterex.etravel.R;
import com.ralterex.etravel.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FindPWDActivityTest extends ServerTest {
	private FindPWDActivity activity;

	@Before
	public void start() {
		activity = Robolectric.setupActivity(FindPWDActivity.class);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> user() {
		// First entry of the server's users list, whose stored code and password are the ones the
		// tests work with for the name traveler.
		return (Map<String, Object>) ((List<Object>) server.data.get("users")).get(0);
	}

	private void set(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void codeCountdownAndNewPassword() {
		set(R.id.edit_username, "traveler");
		activity.findViewById(R.id.getcode).performClick();
		// The code request is answered asynchronously, so the test waits for the countdown view
		// instead of asserting right after the click.
		Host.waitFor(() -> activity.findViewById(R.id.timego).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.getcode).getVisibility());
		// Moving the main looper 61 seconds ahead runs the countdown out, so the button comes back
		// with its resend label.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		assertEquals("再发一次", ((Button) activity.findViewById(R.id.getcode)).getText().toString());

		set(R.id.edit_checkcode, (String) user().get("code"));
		set(R.id.edit_pwd, "newpass");
		set(R.id.edit_pwd1, "newpass");
		activity.findViewById(R.id.post_findpwd).performClick();
		Host.waitFor(activity::isFinishing);
		assertEquals("newpass", user().get("pwd"));
		// The new password has to travel outside the query string: no logged query may contain
		// "pwd=".
		assertTrue("the password is not in a URL", server.queries.stream().noneMatch(q -> q.contains("pwd=")));
	}

	@Test
	public void theCodeIsNotInTheAnswer() throws Exception {
		// Calls the code endpoint directly to see exactly what a client receives: a confirmation,
		// but never the code itself.
		java.net.URL url = new java.net.URL(server.base + "api/api.php?model=members&act=code&username=traveler");
		String answer = new String(url.openStream().readAllBytes(), "UTF-8");
		assertTrue(answer.contains("验证码已发送"));
		assertFalse(answer.contains((String) user().get("code")));
	}

	@Test
	public void checksAndAWrongCode() {
		activity.findViewById(R.id.getcode).performClick();
		// These toasts are checked at once because each check fails before any network call.
		assertEquals("请输入用户名!", ShadowToast.getTextOfLatestToast());
		set(R.id.edit_username, "traveler");
		activity.findViewById(R.id.post_findpwd).performClick();
		assertEquals("请发送验证码!", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.getcode).performClick();
		Host.waitFor(() -> activity.findViewById(R.id.timego).getVisibility() == View.VISIBLE);
		activity.findViewById(R.id.post_findpwd).performClick();
		assertEquals("请输入密码!", ShadowToast.getTextOfLatestToast());
		set(R.id.edit_pwd, "a");
		activity.findViewById(R.id.post_findpwd).performClick();
		assertEquals("请输入确认密码!", ShadowToast.getTextOfLatestToast());
		set(R.id.edit_pwd1, "b");
		activity.findViewById(R.id.post_findpwd).performClick();
		assertEquals("两次密码输入不一致!", ShadowToast.getTextOfLatestToast());

		set(R.id.edit_pwd1, "a");
		set(R.id.edit_checkcode, "000000".equals(user().get("code")) ? "111111" : "000000");
		activity.findViewById(R.id.post_findpwd).performClick();
		Host.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// 123456 is the fixture's starting password, so this shows the rejected request changed
		// nothing.
		assertEquals("123456", user().get("pwd"));
		assertTrue(!activity.isFinishing());
	}
}
