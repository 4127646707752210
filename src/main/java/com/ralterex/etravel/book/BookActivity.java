/*
 * Booking web page whose address carries the stored login token when there is one; on each resume
 * it rebuilds that address and reloads when the address differs.
 */
package com.ralterex.etravel.book;

import com.app1580.kits.Apps;
import com.ralterex.etravel.user.APPWebActivity;
import com.ralterex.etravel.util.Common;

/**
 * 做预定：预订页面，登录后带 token
 */
public class BookActivity extends APPWebActivity {

	/** 已加载的预订页地址 */
	private String url;

	@Override
	protected String getTopTitle() {
		return "做预定";
	}

	@Override
	protected String getUrl() {
		String token = Common.getSharedPreferences(getApplicationContext()).getString("_USER_TOKEN", "");
		// With no token stored the address ends at goto=book; otherwise &token= and the token
		// follow it.
		return Apps.apiUrl() + "gobbs.php?goto=book" + (token.equals("") ? "" : "&token=" + token);
	}

	/** 回到本页时按现在的 token 建地址：在其他页登录或退出后重新加载 */
	@Override
	protected void onResume() {
		super.onResume();
		String now = getUrl();
		// url is null only on the first resume, just after onCreate loaded the page, so that pass
		// only records the address.
		if (url != null && !now.equals(url))
			webView.loadUrl(now);
		url = now;
	}
}
