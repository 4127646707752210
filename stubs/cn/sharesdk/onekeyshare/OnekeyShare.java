/*
 * Stand-in for ShareSDK's OnekeyShare (the social share service is not served here): show hands
 * the share to the system share sheet (an ACTION_SEND chooser) with the text that the customize
 * callback sets for ShortMessage, then reports onComplete. It sends nothing anywhere else.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.system.text.ShortMessage;

public class OnekeyShare {
	private String title, text;
	private PlatformActionListener callback;
	private ShareContentCustomizeCallback customizeCallback;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Ignored here, as are the setters below up to disableSSOWhenAuthorize; ShareSDK's OnekeyShare
	 * uses them.
	 */
	public void setTitleUrl(String titleUrl) {
	}

	public void setUrl(String url) {
	}

	public void setImagePath(String imagePath) {
	}

	public void setImageUrl(String imageUrl) {
	}

	public void setSilent(boolean silent) {
	}

	public void setTheme(OnekeyShareTheme theme) {
	}

	public void setPlatform(String platform) {
	}

	public void disableSSOWhenAuthorize() {
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.customizeCallback = callback;
	}

	public void show(Context context) {
		Platform platform = new Platform(ShortMessage.NAME);
		Platform.ShareParams params = new Platform.ShareParams();
		params.setTitle(title);
		params.setText(text);
		if (customizeCallback != null)
			customizeCallback.onShare(platform, params);
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, params.getTitle())
				.putExtra(Intent.EXTRA_TEXT, params.getText());
		context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// Called as soon as the chooser opens, not after a platform reports the share, as ShareSDK
		// does.
		if (callback != null)
			callback.onComplete(platform, 9, new HashMap<String, Object>());
	}
}
