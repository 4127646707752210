/* Stand-in for ShareSDK's SinaWeibo share platform: only its name, which the app compares. */
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
	public static final String NAME = "SinaWeibo";
}
