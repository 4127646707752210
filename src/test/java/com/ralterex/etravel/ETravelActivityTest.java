/*
 * Robolectric tests of the main tab screen. They check that its four tabs open the right screens
 * and highlight the chosen tab, and that back must be pressed twice within two seconds to leave.
 */
package com.ralterex.etravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralterex.etravel.book.BookActivity;
import com.ralterex.etravel.question.QuestionActivity;
import com.ralterex.etravel.special.SpecialActivity;
import com.ralterex.etravel.user.UserCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Runs under Robolectric, so Android classes and their shadows work without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ETravelActivityTest {

	@Test
	public void fourTabsSwitchAndHighlight() {
		ETravelActivity activity = Robolectric.setupActivity(ETravelActivity.class);
		TabHost host = activity.getTabHost();
		String[] tags = { "查特价", "提问题", "做预定", "我的账号" };
		Class<?>[] screens = { SpecialActivity.class, QuestionActivity.class, BookActivity.class, UserCenterActivity.class };
		// Each tab tag must map to its screen's activity class; the same tags are what
		// getCurrentTabTag reports.
		for (int i = 0; i < 4; i++)
			assertEquals(screens[i].getName(), shadowOf(shadowOf(host).getSpecByTag(tags[i])).getContentAsIntent()
					.getComponent().getClassName());
		assertEquals("查特价", host.getCurrentTabTag());

		// Clicks the second tab's container in the custom tab bar rather than calling the TabHost,
		// so the bar's own switching is tested.
		activity.findViewById(R.id.lin_tab_2).performClick();
		assertEquals("提问题", host.getCurrentTabTag());
		int[] icons = { R.id.img_tab_1, R.id.img_tab_2, R.id.img_tab_3, R.id.img_tab_4 };
		int[] texts = { R.id.tv_tab_1, R.id.tv_tab_2, R.id.tv_tab_3, R.id.tv_tab_4 };
		int[] unchecked = { R.drawable.chatejia1, R.drawable.tiwenti1, R.drawable.zuoyuding1, R.drawable.wodezhanghao1 };
		// Only the second tab may show its checked icon tiwenti2 and the tab_checked colour; the
		// other three must show their unchecked icon and tab_unchecked.
		for (int i = 0; i < 4; i++) {
			int icon = shadowOf(((ImageView) activity.findViewById(icons[i])).getDrawable()).getCreatedFromResId();
			int color = ((TextView) activity.findViewById(texts[i])).getCurrentTextColor();
			assertEquals(i == 1 ? R.drawable.tiwenti2 : unchecked[i], icon);
			assertEquals(activity.getResources().getColor(i == 1 ? R.color.tab_checked : R.color.tab_unchecked), color);
		}
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() {
		ETravelActivity activity = Robolectric.setupActivity(ETravelActivity.class);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Advancing the main looper by 2100 ms lets the two-second window after the first press
		// run out, so the second press only starts a new window.
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// waitFor returns at once here, because its condition holds before any idling.
		Host.waitFor(() -> true);
		assertFalse("a press after 2 s only warns again", activity.isFinishing());

		// A third press right after the second falls inside the second press's window and finishes
		// the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.waitFor(activity::isFinishing);
		assertTrue(activity.isFinishing());
	}
}
