// Stand-in for the chat SDK's EMContactManager: the signed-in account's chat contacts, read from the server stand-in.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class EMContactManager {
	private static final EMContactManager INSTANCE = new EMContactManager();

	public static EMContactManager getInstance() {
		return INSTANCE;
	}

	public List<String> getContactUserNames() throws EaseMobException {
		String me = EMChatManager.getInstance().getCurrentUser();
		JSONArray list = ChatHttp.call("/chat/contacts", "username", me).optJSONArray("data");
		List<String> names = new ArrayList<String>();
		for (int i = 0; list != null && i < list.length(); i++) {
			names.add(list.optString(i));
		}
		return names;
	}
}
