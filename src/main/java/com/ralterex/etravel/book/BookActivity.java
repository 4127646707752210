package com.ralterex.etravel.book;

import com.app1580.kits.Apps;
import com.ralterex.etravel.user.APPWebActivity;
import com.ralterex.etravel.util.Common;

/**
 * 做预定：预订页面，登录后带 token
 */
public class BookActivity extends APPWebActivity {

	@Override
	protected String getTopTitle() {
		return "做预定";
	}

	@Override
	protected String getUrl() {
		String token = Common.getSharedPreferences(getApplicationContext()).getString("_USER_TOKEN", "");
		return Apps.apiUrl() + "gobbs.php?goto=book" + (token.equals("") ? "" : "&token=" + token);
	}
}
