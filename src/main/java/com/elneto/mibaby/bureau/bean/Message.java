/*
 * Parses server messages about class join applications and relation invitations into Message
 * objects and renders each one as an HTML description. parse copies optional JSON keys into
 * fields. msg_type selects the state that the is* methods and getDesc check. The local audit and
 * action fields are set only through setAudit and action, after parsing.
 */
package com.elneto.mibaby.bureau.bean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import android.text.TextUtils;

public class Message {
	/**
	 * Message type codes, compared as strings with msg_type: the 1001x codes are join applications
	 * and the 1002x codes are invitations, each with pass, fail and cancel variants.
	 */
	public static final String APPLY_TYPE = "10010";
	public static final String APPLY_PASS = "10011";
	public static final String APPLY_FAIL = "10012";
	public static final String APPLY_CANCLE = "10013";
	public static final String INVITE_TYPE = "10020";
	public static final String INVITE_PASS = "10021";
	public static final String INVITE_FAIL = "10022";
	public static final String INVITE_CANCLE = "10023";
	/**
	 * Audit codes stored in mAudit by setAudit; only AUDIT_PASS makes getAudit true.
	 */
	public static final String AUDIT_PASS = "1";
	public static final String AUDIT_FAIL = "2";

	private String mId;
	private String mSender;
	private String mSenderName;
	private String mReceiver;
	private String mType;
	private String mClassName;
	private Date mTime;
	private String mRelation;
	private String mRelationName;
	private ImageInfo mSenderPortrait;
	private String mContent;
	private String mTitle;
	private String mFriendId;
	private String mFriendName;
	private String mRelationCode;
	private String mRelationInvateName;
	/**
	 * Set only by action and never by parse, so a freshly parsed message reports not finished and
	 * a null action time.
	 */
	private boolean mActionFinished;
	private Date mActionTime;
	private String mAudit;
	private String mSenderPhone;
	private String parent;
	
	public String getmType() {
		return mType;
	}

	public void setmType(String mType) {
		this.mType = mType;
	}

	
	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}


	public String getmSenderPhone() {
		return mSenderPhone;
	}

	public void setmSenderPhone(String mSenderPhone) {
		this.mSenderPhone = mSenderPhone;
	}

	public String getmRelationInvateName() {
		return mRelationInvateName;
	}

	public void setmRelationInvateName(String mRelationInvateName) {
		this.mRelationInvateName = mRelationInvateName;
	}

	public String getmRelationCode() {
		return mRelationCode;
	}

	public void setmRelationCode(String mRelationCode) {
		this.mRelationCode = mRelationCode;
	}

	public String getmFriendId() {
		return mFriendId;
	}

	public void setmFriendId(String mFriendId) {
		this.mFriendId = mFriendId;
	}

	public String getmFriendName() {
		return mFriendName;
	}

	public void setmFriendName(String mFriendName) {
		this.mFriendName = mFriendName;
	}

	public String getId() {
		return mId;
	}

	public String getReceiver() {
		return mReceiver;
	}

	public void action() {
		mActionTime = new Date();
		mActionFinished = true;
	}

	public Date getActionTime() {
		return mActionTime;
	}

	public boolean getActionFinished() {
		return mActionFinished;
	}

	/**
	 * There is no per-element catch: the first element that fails to parse throws out of the loop,
	 * and the caller gets no list at all.
	 */
	public static List<Message> parse(JSONArray messages) throws Exception {
		List<Message> ret = new ArrayList<Message>();
		for (int i = 0; i < messages.length(); i++) {
			Message m = parse(messages.getJSONObject(i));
			ret.add(m);
		}
		return ret;
	}

	/**
	 * Every key is optional, and a missing one leaves its field null. A failing read on any key
	 * other than time throws to the caller, since only time has its own catch.
	 */
	public static Message parse(JSONObject message) throws Exception {
		Message m = new Message();
		if (message.has("msg_id"))
			m.mId = message.getString("msg_id");
		if (message.has("msg_type"))
			m.mType = message.getString("msg_type");
		if (message.has("class_name"))
			m.mClassName = message.getString("class_name");
		if (message.has("send_id"))
			m.mSender = message.getString("send_id");
		if (message.has("user_name"))
			m.mSenderName = message.getString("user_name");
		if (message.has("receive_id"))
			m.mReceiver = message.getString("receive_id");
		if (message.has("time")) {
			// A time that is not a whole number, including an empty one, fails Long.parseLong; the
			// catch prints the error and mTime stays null.
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
				// the server sends seconds; append "000" for milliseconds
				long timestamp = Long.parseLong(message.getString("time") + "000");
				// Formatting and then parsing back with the same pattern and default time zone
				// gives the same instant as the timestamp, except for a local time repeated at a
				// daylight-saving change; for example "1400000000" becomes 1400000000000 ms.
				String d = format.format(timestamp);
				m.mTime = format.parse(d);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (message.has("child_name"))
			m.mRelationName = message.getString("child_name");
		if (message.has("relation_id"))
			m.mRelation = message.getString("relation_id");
		// Any portrait value, even an empty one, gets a new ImageInfo, so getSenderPortrait is
		// null only when the key is missing.
		if (message.has("portrait")) {
			ImageInfo i = new ImageInfo();
			i.setUrl(message.getString("portrait"));
			m.mSenderPortrait = i;
		}
		if (message.has("content")) {
			m.mContent = message.getString("content");
		}
		if (message.has("friend_id")) {
			m.mFriendId = message.getString("friend_id");
		}
		if (message.has("friend_name")) {
			m.mFriendName = message.getString("friend_name");
		}
		if (message.has("relation_code")) {
			m.mRelationCode = message.getString("relation_code");
		}
		if (message.has("friend_relation_name")) {
			m.mRelationInvateName = message.getString("friend_relation_name");
		}
		if (message.has("phone")) {
			m.mSenderPhone = message.getString("phone");
		}
		// relation_name fills parent, while mRelationName comes from child_name; getDesc uses the
		// latter.
		if (message.has("relation_name")) {
			m.parent = message.getString("relation_name");
		}
		return m;
	}
	public String getTitle(){
		return mTitle;
	}
	public boolean selected() {
		return false;
	}

	public void setSelected(boolean selected) {
	}

	public ImageInfo getSenderPortrait() {
		return mSenderPortrait;
	}

	public String getSender() {
		return mSender;
	}

	public String getSenderName() {
		return mSenderName;
	}

	public String getRelation() {
		return mRelation;
	}

	public String getRelationName() {
		return mRelationName;
	}

	/**
	 * Escapes HTML special characters so that names cannot alter the font markup built in getDesc;
	 * null passes through, and String.format then prints it as "null".
	 */
	private static String htmlText(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}

	/**
	 * Picks a template by mType and fills it with escaped names: application states use the child
	 * name and class name, and invitation states use the friend name, child name and friend
	 * relation name. For example, type 10011 with class_name A<1> gives the child name, then 已加入,
	 * then A&lt;1&gt;, each name inside its font tag. Any other type returns an empty string.
	 */
	public String getDesc() {
		String ret = "";
		String relationName = htmlText(mRelationName);
		String className = htmlText(mClassName);
		String friendName = htmlText(mFriendName);
		String relationInvateName = htmlText(mRelationInvateName);
		if (isApplyState())
			ret = String.format("<font color='#1479ad'>%s</font>申请加入<font color='#147500'>%s</font>", relationName, className);
		else if (isApplyPassState())
			ret = String.format("<font color='#1479ad'>%s</font>已加入<font color='#147500'>%s</font>", relationName, className);
		else if (isApplyFailState())
			ret = String.format("<font color='#1479ad'>%s</font>被拒绝加入<font color='#147500'>%s</font>", relationName, className);
		else if (isApplyCancle())
			ret = String.format("<font color='#1479ad'>%s</font>加入<font color='#147500'>%s</font>的请求已取消", relationName, className);
		else if (isInviteState())
			ret = String.format("申请将<font color='#1479ad'>%s</font>关联为<font color='#147550'>%s</font>的<font color='#147500'>%s</font>", friendName,
					relationName, relationInvateName);
		else if (isInvitePassState())
			ret = String.format("已将<font color='#1479ad'>%s</font>关联为<font color='#147550'>%s</font>的<font color='#147500'>%s</font>", friendName,
					relationName, relationInvateName);
		else if (isInviteFailState())
			ret = String.format("已拒绝将<font color='#1479ad'>%s</font>关联为<font color='#147550'>%s</font>的<font color='#147500'>%s</font>", friendName,
					relationName, relationInvateName);
		else if (isInviteCancle())
			ret = String.format("已取消将<font color='#1479ad'>%s</font>关联为<font color='#147550'>%s</font>的<font color='#147500'>%s</font>", friendName,
					relationName, relationInvateName);
		return ret;
	}

	public boolean isApplyState() {
		return APPLY_TYPE.equals(mType);
	}

	public boolean isApplyPassState() {
		return APPLY_PASS.equals(mType);
	}

	public boolean isApplyFailState() {
		return APPLY_FAIL.equals(mType);
	}

	public boolean isApplyCancle() {
		return APPLY_CANCLE.equals(mType);

	}

	public boolean isInviteState() {
		return INVITE_TYPE.equals(mType);
	}

	public boolean isInvitePassState() {
		return INVITE_PASS.equals(mType);
	}

	public boolean isInviteFailState() {
		return INVITE_FAIL.equals(mType);
	}

	public boolean isInviteCancle() {
		return INVITE_CANCLE.equals(mType);
	}

	public Date getTime() {
		return mTime;
	}

	/**
	 * True only when the caller is this message's receiver and the message is still a pending
	 * application (10010); a null id always gives false.
	 */
	public boolean canAudit(String myId) {
		return myId != null && myId.equals(mReceiver) && isApplyState();
	}

	public void setAudit(boolean pass) {
		if (pass)
			mAudit = AUDIT_PASS;
		else
			mAudit = AUDIT_FAIL;
	}

	/**
	 * False both for a failed audit and before setAudit has run, since mAudit starts null;
	 * getAuditString tells these two cases apart by returning null for the second.
	 */
	public boolean getAudit() {
		return AUDIT_PASS.equals(mAudit);
	}

	public String getAuditString() {
		return mAudit;
	}
}
