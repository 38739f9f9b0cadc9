// Stand-in for the chat SDK's EMChatOptions: voice plays through the loudspeaker.
package com.easemob.chat;

public class EMChatOptions {
	/**
	 * Always true here, while the real options can be changed by the app.
	 */
	public boolean getUseSpeaker() {
		return true;
	}
}
