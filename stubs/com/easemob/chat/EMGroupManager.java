// Stand-in for the chat SDK's EMGroupManager: the signed-in account's chat groups, read from the server stand-in.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class EMGroupManager {
	private static final EMGroupManager INSTANCE = new EMGroupManager();
	private final Map<String, EMGroup> groups = new Hashtable<String, EMGroup>();

	public static EMGroupManager getInstance() {
		return INSTANCE;
	}

	/** Loads the groups the signed-in account belongs to. */
	public void loadAllGroups() throws EaseMobException {
		// Asks the server here, while the real SDK loads the groups it has stored on the device.
		getGroupsFromServer();
	}

	public List<EMGroup> getGroupsFromServer() throws EaseMobException {
		String me = EMChatManager.getInstance().getCurrentUser();
		JSONArray list = ChatHttp.call("/chat/groups", "username", me).optJSONArray("data");
		List<EMGroup> result = new ArrayList<EMGroup>();
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject g = list.optJSONObject(i);
			JSONArray ids = g.optJSONArray("members");
			List<String> members = new ArrayList<String>();
			for (int j = 0; ids != null && j < ids.length(); j++) {
				members.add(ids.optString(j));
			}
			EMGroup group = new EMGroup(g.optString("groupId"), g.optString("groupName"), members);
			createOrUpdateLocalGroup(group);
			result.add(group);
		}
		return result;
	}

	public EMGroup getGroupFromServer(String groupId) throws EaseMobException {
		for (EMGroup g : getGroupsFromServer()) {
			if (g.getGroupId().equals(groupId)) {
				return g;
			}
		}
		throw new EaseMobException("no such group: " + groupId);
	}

	public void createOrUpdateLocalGroup(EMGroup group) {
		groups.put(group.getGroupId(), group);
	}

	public EMGroup getGroup(String groupId) {
		return groupId == null ? null : groups.get(groupId);
	}

	void clear() {
		groups.clear();
	}
}
