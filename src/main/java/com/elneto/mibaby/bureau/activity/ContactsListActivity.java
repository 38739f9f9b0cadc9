/*
 * Shows a list of users, filters it as the user types, and opens a chat with the tapped user.
 * onCreate builds the list from the application's cached users (or starts it empty when a groupId
 * extra is given), sorts it by header, and attaches the adapter, the filter watcher, and the click
 * and touch listeners. It then starts GetChatUsersTask. The task fetches the chat user list from
 * the server and stores it on the application; when groupId is set it narrows the list to group
 * members through getCommonUsers. onPostExecute refills contactList, re-sorts it and installs a
 * fresh adapter, so contactList, selectList and adapter are state shared by the UI listeners and
 * the task.
 */
package com.elneto.mibaby.bureau.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.adapter.ContactAdapter;
import com.elneto.mibaby.bureau.api.ApiClient;
import com.elneto.mibaby.bureau.bean.Users;
import com.elneto.mibaby.bureau.chatui.activity.ChatActivity;
import com.elneto.mibaby.bureau.chatui.domain.User;
import com.elneto.mibaby.bureau.views.Sidebar;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 班级用户列表
 * 
 */
public class ContactsListActivity extends BabyActivity{

	/**
	 * Reassigned on each non-empty filter and when the task finishes; the click listener reads
	 * items from whichever adapter is current, so a tapped position always indexes the list being
	 * shown.
	 */
	private ContactAdapter adapter;
	private List<Users> contactList;
	private ListView listView;
	private EditText filterEdit;
	private String groupId;
	private EMGroup group;
	// 查询后数据集合
	private List<Users> selectList;
	private List<Users> commonUser;
	private InputMethodManager inputMethodManager;
	private Sidebar sidebar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_users);
		// When the saved state carries isConflict, only the layout is set: no field is initialised
		// and no task is started.
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("isConflict", false))
			return;
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		groupId=getIntent().getStringExtra("groupId");
		listView = (ListView) findViewById(R.id.list);
		filterEdit = (EditText) findViewById(R.id.filter_edit);
		// 注册上下文菜单
		registerForContextMenu(listView);
		sidebar=(Sidebar)findViewById(R.id.sidebar);
		sidebar.setListView(listView);
		contactList = new ArrayList<Users>();
		selectList= new ArrayList<Users>();
		// With a group id the list holds only users who are members of that chat group, which
		// GetChatUsersTask asks the server for off the UI thread; without one it holds every user
		// from the application.
		if(groupId != null){
			commonUser=new ArrayList<Users>();
		}else{
			contactList.addAll(getApp().getUsers());
		}
		// Every user must have a non-null header, or compareTo throws a NullPointerException
		// during the sort.
		Collections.sort(contactList, new Comparator<Users>() {

			@Override
			public int compare(Users lhs, Users rhs) {
				return lhs.getHeader().compareTo(rhs.getHeader());
			}
		});
		adapter = new ContactAdapter(this, R.layout.row_contact, contactList,sidebar);
		
		filterEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Matching is a case-sensitive substring test on the user name: "an" matches
				// "Zhang" but not "ZHANG". Text that is empty or only spaces takes the else
				// branch, which refills selectList from contactList and notifies the current
				// adapter.
				String txt=s.toString();
				if (txt !=null && !txt.trim().equals("")) {
					selectList.clear();
					for (Users f : contactList) {
						if (f.getUserName() != null && f.getUserName().contains(txt)) {
							selectList.add(f);
							
						}
					}
					adapter = new ContactAdapter(ContactsListActivity.this, R.layout.row_contact, selectList,sidebar);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} else {
					selectList.clear();
					selectList.addAll(contactList);
					adapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item comes from the current adapter, so after filtering, position 0 is the
				// first match rather than the first user overall.
				String username = adapter.getItem(position).getUserName();
				// 进入申请与通知页面
				if ("item_new_friends".equals(username)) {
					User user = MibabyApplication.getInstance().getContactList().get("item_new_friends");
					// 小红点置为0
					user.setUnreadMsgCount(0);
				} else if ("item_groups".equals(username)) {
					// 群组入口不做处理
				} else {
					// getUid must be non-null here; the current user's own row shows a toast
					// instead of opening a chat.
					if(adapter.getItem(position).getUid().equals(getApp().getCurrentUser().getId())){
						Toast.makeText(ContactsListActivity.this, "不能和自己聊天", Toast.LENGTH_SHORT).show();
						return;
					}
					startActivity(new Intent(ContactsListActivity.this, ChatActivity.class).putExtra("userId", adapter.getItem(position).getUid()));
				}
			}
		});
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the list hides the keyboard unless the window's soft input state is
				// already hidden; returning false lets the list still scroll and receive clicks.
				if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						&& getCurrentFocus() != null)
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}
		});
		filterEdit=(EditText)findViewById(R.id.filter_edit);
		registerForContextMenu(listView);
		// The task starts last, after listView, filterEdit and sidebar are assigned, because
		// onPostExecute uses all three.
		new GetChatUsersTask().execute();
	}

	/**
	 * 返回
	 * 
	 * @param v
	 */
	public void back(View v) {
		finish();
	}
	/**
	 * 取得正在群聊的用户
	 */
	public List<Users> getCommonUsers(){
		// Users whose uid is not among the group's members are removed from this list, and the
		// list is returned; it is empty when the group can't be fetched.
		List<Users> users=new ArrayList<Users>(getApp().getUsers());
		// Iterating from the end means removing index i never shifts an entry not yet visited.
		// Example: uids [a,b,c] with members [a,c] gives i=2 keep c, i=1 remove b, i=0 keep a,
		// leaving [a,c]. When getMembers returns null, the full copy is returned unfiltered.
		List<Users> errUsers;
		try {
			// This is a blocking network call, so it is only reached from doInBackground; the
			// fetched group also refreshes the local group store.
			group=EMGroupManager.getInstance().getGroupFromServer(groupId);
			EMGroupManager.getInstance().createOrUpdateLocalGroup(group);
			List<String> hx_users=group.getMembers();
			errUsers=new ArrayList<Users>();
			if(hx_users!=null){
				Log.i("hx_users", hx_users.toString());
				for (int i = users.size() - 1; i >= 0; i--) {
					String uid=users.get(i).getUid();
					 if ((hx_users.indexOf(uid)) == -1){  
						 errUsers.add(users.get(i));
						 users.remove(i);  
					 }
				}
				Log.i("errUsers", errUsers.toString());
			}
		} catch (EaseMobException e) {
			e.printStackTrace();
			users.clear();
		}
		return users;
	}
	/**
	 * Runs the server fetch off the UI thread behind a progress dialog, then applies the result on
	 * the UI thread.
	 */
	private class GetChatUsersTask extends AsyncTask<Void, Object,com.elneto.mibaby.bureau.api.Result>{

		private ProgressDialog dialog;
		/**
		 * Written in doInBackground and read in onPostExecute; it is only assigned when the result
		 * code matches, which is also the only case in which onPostExecute reads it.
		 */
		private List<Users> found;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(ContactsListActivity.this);
			dialog.setMessage(getString(R.string.isGetting));
			dialog.show();
		}
		
		@Override
		protected com.elneto.mibaby.bureau.api.Result doInBackground(Void... params) {
			try {
				// Any exception, including a failed cast or parse, returns null, so onPostExecute
				// only dismisses the dialog and the list keeps its earlier contents.
				com.elneto.mibaby.bureau.api.Result result = ApiClient.getChatList(getApp(), getApp().getBureauId());
				if ("17000".equals(result.getCode())) {
					Users.UsersList users = Users.parse((JSONArray) result.entity);
					getApp().setmUsersList(users);
					// The application is given a new ArrayList built from the parsed list rather
					// than the parsed list itself.
					getApp().setUsers(new ArrayList<Users>(users));
					found = groupId != null ? getCommonUsers() : getApp().getUsers();
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(com.elneto.mibaby.bureau.api.Result result) {
			if(result != null && result.getCode().equals("17000")){
				contactList.clear();
				contactList.addAll(found);
				// 对list进行排序
				Collections.sort(contactList, new Comparator<Users>() {

					@Override
					public int compare(Users lhs, Users rhs) {
						return lhs.getHeader().compareTo(rhs.getHeader());
					}
				});
				// Built over the refreshed contactList, replacing any filtered adapter that was
				// active before the fetch finished.
				adapter = new ContactAdapter(ContactsListActivity.this, R.layout.row_contact, contactList,sidebar);
				filterEdit.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						String txt=s.toString();
						if (txt !=null && !txt.trim().equals("")) {
							selectList.clear();
							for (Users f : contactList) {
								if (f.getUserName() != null && f.getUserName().contains(txt)) {
									selectList.add(f);
									
								}
							}
							adapter = new ContactAdapter(ContactsListActivity.this, R.layout.row_contact, selectList,sidebar);
							listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						} else {
							selectList.clear();
							selectList.addAll(contactList);
							adapter.notifyDataSetChanged();
						}
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						
					}
				});
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			// The dialog is dismissed on success, on a non-matching code and on a null result
			// alike.
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			super.onPostExecute(result);
		}
	}
}
