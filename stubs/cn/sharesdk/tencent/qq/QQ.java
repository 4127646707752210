/* Stand-in for ShareSDK's QQ share platform: only its name, which the app compares. */
package cn.sharesdk.tencent.qq;

public class QQ {
	public static final String NAME = "QQ";
}
