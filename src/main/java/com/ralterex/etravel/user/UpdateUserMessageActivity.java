/*
 * Web page titled 个人资料 that opens the profile page and passes the stored login token.
 */
package com.ralterex.etravel.user;

import com.app1580.kits.Apps;
import com.ralterex.etravel.util.Common;

/**
 * 修改个人资料：登录用户在论坛的资料页面
 */
public class UpdateUserMessageActivity extends APPWebActivity {

	@Override
	protected String getTopTitle() {
		return "个人资料";
	}

	@Override
	protected String getUrl() {
		// Unlike BookActivity, this always adds the token parameter, which is empty when nobody is
		// logged in.
		return Apps.apiUrl() + "gobbs.php?token="
				+ Common.getSharedPreferences(getApplicationContext()).getString("_USER_TOKEN", "") + "&goto=profile";
	}
}
