/* Stand-in for ShareSDK's Wechat share platform: only its name, which the app compares. */
package cn.sharesdk.wechat.friends;

public class Wechat {
	public static final String NAME = "Wechat";
}
