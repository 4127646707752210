/*
 * Web page titled 发送消息 whose address is the intent's "url" extra, loaded by APPWebActivity.
 */
package com.ralterex.etravel.user;

/**
 * 发送消息：论坛的发消息页面（url）
 */
public class SendMessageActivity extends APPWebActivity {

	@Override
	protected String getTopTitle() {
		return "发送消息";
	}
}
