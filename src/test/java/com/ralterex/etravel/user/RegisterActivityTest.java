/*
 * Tests of the registration form. The helper fills all five fields and presses register. The
 * expected captcha is read from the activity's private checkcode field, so a valid code can always
 * be typed. Local checks show toasts at once; a duplicate name is refused by the server, and the
 * reply arrives later.
 */
package com.ralterex.etravel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ralterex.etravel.Host;
import com.ralterex.etravel.R;
import com.ralterex.etravel.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

public class RegisterActivityTest extends ServerTest {
	private RegisterActivity activity;

	@Before
	public void start() {
		activity = Robolectric.setupActivity(RegisterActivity.class);
	}

	private void fill(String name, String email, String pwd, String pwd1, String code) {
		((EditText) activity.findViewById(R.id.edit_username)).setText(name);
		((EditText) activity.findViewById(R.id.edit_useremail)).setText(email);
		((EditText) activity.findViewById(R.id.edit_userpwd)).setText(pwd);
		((EditText) activity.findViewById(R.id.edit_userpwd1)).setText(pwd1);
		((EditText) activity.findViewById(R.id.edit_checkcode)).setText(code);
		activity.findViewById(R.id.register).performClick();
	}

	private String code() {
		// The captcha is made on the device and kept in this field, which Host.field reads by
		// name.
		return Host.field(activity, "checkcode");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void registersANewUser() {
		fill("newbie", "newbie@example.com", "pw1234", "pw1234", code());
		Host.waitFor(activity::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// Result code 2 tells the caller that registration succeeded. The new user is appended
		// last in the server's list.
		assertEquals(2, shadowOf(activity).getResultCode());
		List<Object> users = (List<Object>) server.data.get("users");
		assertEquals("newbie", ((Map<String, Object>) users.get(users.size() - 1)).get("mem_username"));
		assertTrue("the password is not in a URL", server.queries.stream().noneMatch(q -> q.contains("pwd=")));
	}

	@Test
	public void fieldChecksCaptchaAndTakenName() {
		// Each row breaks one field, and the fields are checked in order name, email, password,
		// confirm, match. So with name "n" and email "", the expected toast is the email one.
		String[][] cases = { { "", "a@b.c", "p", "p", "请输入用户名!" }, { "n", "", "p", "p", "请输入邮箱!" },
				{ "n", "a@b.c", "", "p", "请输入密码!" }, { "n", "a@b.c", "p", "", "请输入确认密码!" },
				{ "n", "a@b.c", "p", "q", "密码不一致!" } };
		for (String[] c : cases) {
			fill(c[0], c[1], c[2], c[3], code());
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
		}
		// Only after every field passes is the captcha compared; an extra "x" makes it wrong.
		fill("n", "a@b.c", "p", "p", code() + "x");
		assertEquals("请输入正确的验证码!", ShadowToast.getTextOfLatestToast());

		String before = code();
		// Tapping the image draws a new four-character code that differs from the last one.
		activity.findViewById(R.id.img_checkcode).performClick();
		assertNotEquals(before, code());
		assertEquals(4, code().length());

		// traveler already exists in the server data, so the refusal comes back asynchronously and
		// the form stays open.
		fill("traveler", "t@example.com", "p", "p", code());
		Host.waitFor(() -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!activity.isFinishing());
	}

	@Test
	public void agreementShowsThePact() {
		activity.findViewById(R.id.tv_agreement).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		RegisterAgreementActivity pact = Robolectric.buildActivity(RegisterAgreementActivity.class, intent).setup().get();
		TextView content = (TextView) pact.findViewById(R.id.tv_content);
		// The agreement screen fetches the pact text from the server, so the test waits for the
		// text to arrive.
		Host.waitFor(() -> content.getText().length() > 0);
		assertEquals(server.data.get("pact"), content.getText().toString());
	}
}
