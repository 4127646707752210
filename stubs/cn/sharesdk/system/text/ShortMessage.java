/* Stand-in for ShareSDK's ShortMessage share platform: only its name, which the app compares. */
package cn.sharesdk.system.text;

public class ShortMessage {
	public static final String NAME = "ShortMessage";
}
