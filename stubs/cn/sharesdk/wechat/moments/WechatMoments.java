/* Stand-in for ShareSDK's WechatMoments share platform: only its name, which the app compares. */
package cn.sharesdk.wechat.moments;

public class WechatMoments {
	public static final String NAME = "WechatMoments";
}
