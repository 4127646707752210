/*
 * Stand-in for ShareSDK's Platform (the social share service is not served here): a share target
 * known by its name, and the share parameters the app fills in for it.
 */
package cn.sharesdk.framework;

public class Platform {
	private final String name;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static class ShareParams {
		private String text, title, url, titleUrl, imagePath, imageUrl;

		public void setText(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		/**
		 * The url, title-url and image setters only store their value, and this stub has no getter
		 * for them, unlike ShareSDK's ShareParams, which can read them back.
		 */
		public void setUrl(String url) {
			this.url = url;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
	}
}
