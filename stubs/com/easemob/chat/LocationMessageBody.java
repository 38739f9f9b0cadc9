// Stand-in for the chat SDK's LocationMessageBody: the address of a location message.
package com.easemob.chat;

public class LocationMessageBody extends MessageBody {
	private final String address;

	public LocationMessageBody(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
