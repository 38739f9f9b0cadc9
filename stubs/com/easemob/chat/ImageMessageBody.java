// Stand-in for the chat SDK's ImageMessageBody: an image message's URLs.
package com.easemob.chat;

public class ImageMessageBody extends MessageBody {
	private final String remoteUrl;
	private final String thumbnailUrl;

	public ImageMessageBody(String remoteUrl, String thumbnailUrl) {
		this.remoteUrl = remoteUrl;
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
}
