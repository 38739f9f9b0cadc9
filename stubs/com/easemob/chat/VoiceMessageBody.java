// Stand-in for the chat SDK's VoiceMessageBody: a voice clip's URL and length in seconds.
package com.easemob.chat;

public class VoiceMessageBody extends MessageBody {
	private final String remoteUrl;
	private final int length;

	public VoiceMessageBody(String remoteUrl, int length) {
		this.remoteUrl = remoteUrl;
		this.length = length;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public int getLength() {
		return length;
	}
}
