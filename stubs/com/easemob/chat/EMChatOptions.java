// Stand-in for the chat SDK's EMChatOptions: whether voice plays through the loudspeaker.
package com.easemob.chat;

public class EMChatOptions {
	private boolean useSpeaker = true;

	public boolean getUseSpeaker() {
		return useSpeaker;
	}
}
