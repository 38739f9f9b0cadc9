// Stand-in for the chat SDK's connection listener: told when the account signs in on another device.
package com.easemob.chat;

public interface EMConnectionListener {
	int CONNECTION_CONFLICT = -1014;

	void onDisconnected(int error);
}
