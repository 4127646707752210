/* Stand-in for ShareSDK's Email share platform: only its name, which the app compares. */
package cn.sharesdk.system.email;

public class Email {
	public static final String NAME = "Email";
}
