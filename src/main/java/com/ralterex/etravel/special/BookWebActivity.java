/*
 * Web page with the fixed title 预订; its address still comes from the intent's "url" extra.
 */
package com.ralterex.etravel.special;

import com.ralterex.etravel.user.APPWebActivity;

/**
 * 预订页面：传入 url
 */
public class BookWebActivity extends APPWebActivity {

	@Override
	protected String getTopTitle() {
		return "预订";
	}
}
