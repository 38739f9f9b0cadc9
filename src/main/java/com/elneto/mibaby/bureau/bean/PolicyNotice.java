/*
 * Holds one notice decoded from a JSON object, with its attached images, audio clips and reply
 * comments. The static parse(JSONObject) is the main entry point: it reads the required title,
 * notice and notice_id keys, copies the optional counters and flags when their keys exist, and
 * builds the image, audio and reply lists. Each reply it builds gets a back-reference to its
 * notice. parse(JSONArray) applies that parser to every element in turn. PolicyNoticeComment holds
 * one reply and has its own array parser with the same key mapping.
 */
package com.elneto.mibaby.bureau.bean;

import android.annotation.SuppressLint;

import com.elneto.mibaby.bureau.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PolicyNotice {

	private String noticeId;
	private int noticeType;
	private String sender;
	private String title;
	/**
	 * Filled by parse with one ImageInfo per img entry that has an img_url, and only the url is
	 * set there; existImage compares against each entry's local path instead.
	 */
	public ArrayList<ImageInfo> mImgs = new ArrayList<ImageInfo>();
	private ArrayList<AudioInfo> mAudios = new ArrayList<AudioInfo>();
	private Date time;
	private String content;
	private int type;
	private ImageInfo imageInfo;
	private AudioInfo audioInfo;
	private int replyCount;
	/**
	 * Changed only through setReplyStatus; parse reads the JSON replyStatus key into isRead, not
	 * into this field.
	 */
	private int replyStatus;
	private int numRead;
	private int numUnread;

	/**
	 * Replies are appended by parse in JSON order, and getComments returns this same list, so
	 * callers share and can change it.
	 */
	ArrayList<PolicyNoticeComment> comments = new ArrayList<PolicyNotice.PolicyNoticeComment>();
	/**
	 * Not filled by parse; it changes only through setSchoolList.
	 */
	private List<School> schoolList = new ArrayList<School>();
	 

	/**
	 * Set by parse from replyStatus: nonzero gives true, and zero or an unreadable value gives
	 * false. It stays false when the key is absent.
	 */
	private boolean isRead;
	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}
	

	public ArrayList<PolicyNoticeComment> getComments() {
		return comments;
	}

	public String getNoticeId() {
		return noticeId;
	}

	public void setNoticeId(String noticeId) {
		this.noticeId = noticeId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String mContent) {
		this.content = mContent;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	

	public int getNoticeType() {
		return noticeType;
	}

	public void setNoticeType(int noticeType) {
		this.noticeType = noticeType;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public int getReplyStatus() {
		return replyStatus;
	}

	public void setReplyStatus(int replyStatus) {
		this.replyStatus = replyStatus;
	}

	public int getNumRead() {
		return numRead;
	}

	public void setNumRead(int numRead) {
		this.numRead = numRead;
	}

	public int getNumUnread() {
		return numUnread;
	}

	public void setNumUnread(int numUnread) {
		this.numUnread = numUnread;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ImageInfo getImageInfo() {
		return imageInfo;
	}

	public void setImageInfo(ImageInfo imageInfo) {
		this.imageInfo = imageInfo;
	}

	public AudioInfo getAudioInfo() {
		return audioInfo;
	}

	public void setAudioInfo(AudioInfo audioInfo) {
		this.audioInfo = audioInfo;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	
	public ArrayList<ImageInfo> getmImgs() {
		return mImgs;
	}

	public void setmImgs(ArrayList<ImageInfo> mImgs) {
		this.mImgs = mImgs;
	}
	

	public ArrayList<AudioInfo> getmAudios() {
		return mAudios;
	}

	public void setmAudios(ArrayList<AudioInfo> mAudios) {
		this.mAudios = mAudios;
	}

	public List<School> getSchoolList() {
		return schoolList;
	}

	public void setSchoolList(List<School> schoolList) {
		this.schoolList = schoolList;
	}

	/**
	 * A missing title, notice or notice_id makes getString throw a JSONException that propagates,
	 * as does a time value that is not a number. Every other key is optional and leaves its field
	 * at its default when absent.
	 */
	@SuppressLint("SimpleDateFormat")
	public static PolicyNotice parse(JSONObject j)throws Exception {
		PolicyNotice n  = new PolicyNotice();

		// Time arrives as a count of seconds in a string, and appending 000 turns it into
		// milliseconds: "1500000000" becomes 1500000000000. Formatting and parsing back with the
		// same pattern and default time zone gives a Date for that instant at whole-second
		// precision.
		if(j.has("time")&& !StringUtils.isEmpty(j.getString("time"))){
			 SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		     long stamp = Long.parseLong(j.getString("time")+"000");
			 String d = format.format(stamp);
			 n.time = format.parse(d);
		}
		n.title = j.getString("title");
		n.content = j.getString("notice");
		n.noticeId =j.getString("notice_id");
		if(j.has("type")){
			n.type= j.getInt("type");
		}

		if(j.has("sender")){
			n.sender = j.getString("sender");
		}
		if(j.has("notice_type")){
			n.noticeType= j.getInt("notice_type");
		}
		if(j.has("reply_count")){
			n.replyCount=j.getInt("reply_count");
		}
		if(j.has("numRead")){
			n.numRead=j.getInt("numRead");
		}
		if(j.has("numUnread")){
			n.numUnread=j.getInt("numUnread");
		}
		if(j.has("replyStatus")){
			try {
				// Any nonzero value counts as read, so 2 gives true; a value getInt cannot read as
				// a number is caught and treated as unread.
				if(j.getInt("replyStatus")!=0){
					n.isRead = true;
				}else{
					n.isRead = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				n.isRead = false;
			}
			
		}

		if(j.has("img")){
			JSONArray imgs = j.getJSONArray("img");
			for (int i = 0; i < imgs.length(); i++) {
				JSONObject ji = imgs.getJSONObject(i);
				// Entries without img_url are skipped, so mImgs can end up shorter than the JSON
				// array.
				if(ji.has("img_url")){
					ImageInfo img = new ImageInfo();
					img.setUrl(ji.getString("img_url"));
					n.mImgs.add(img);
				}
			}
		}
		if (j.has("audio")) {
			JSONArray audios = j.getJSONArray("audio");
			for (int i = 0; i < audios.length(); i++) {
				// Unlike images, every audio entry is added, even one with none of audio_url,
				// length or size; the missing values are simply not assigned.
				AudioInfo audio = new AudioInfo();
				JSONObject json = audios.getJSONObject(i);
				if (json.has("audio_url")) {
					audio.m_file = json.getString("audio_url");
				}
				if (json.has("length")) {
					audio.m_length = json.getInt("length");
				}
				if (json.has("size")) {
					audio.m_size = json.getInt("size");
				}
				n.mAudios.add(audio);
			}
		}
		
		if(j.has("reply")){
			JSONArray replys = j.getJSONArray("reply");
			for (int i = 0; i < replys.length(); i++) {
				JSONObject r = replys.getJSONObject(i);
				PolicyNoticeComment comment  = new PolicyNoticeComment();
				if(r.has("reply_id")){
					comment.replyId= r.getString("reply_id");
				}
				if(r.has("notice")){
					comment.replyContent= r.getString("notice");
				}
				if(r.has("user_id_send")){
					comment.senderId= r.getString("user_id_send");
				}
				if(r.has("user_name_send")){
					comment.senderName= r.getString("user_name_send");
				}
				if(r.has("user_id_reply")){
					comment.replyerId= r.getString("user_id_reply");
				}
				if(r.has("user_name_reply")){
					comment.replyerName= r.getString("user_name_reply");
				}
				if(r.has("send_portrait")){
					comment.senderPortrait = r.getString("send_portrait");
				}
				// Reply times use the same seconds-to-milliseconds conversion as the notice time
				// but only check that the key exists, so an empty value reaches Long.parseLong,
				// which throws NumberFormatException.
				if(r.has("time")){
					SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				     long stamp = Long.parseLong(r.getString("time")+"000");
					 String d = format.format(stamp);
					 comment.time = format.parse(d);
				}
				// Back-reference that lets a reply reach its notice; PolicyNoticeComment.parse
				// does not set it.
				comment.policNotice=n;
				n.comments.add(comment);
				
			}
			return n;
		}
		return n;
		
	}
	/**
	 * Parses the elements in order; the first element that throws aborts the whole call, so no
	 * partial list is returned.
	 */
	public static Collection<? extends PolicyNotice> parse(JSONArray notices) throws Exception {
		ArrayList<PolicyNotice> list = new ArrayList<PolicyNotice>();
		for (int i = 0; i < notices.length(); i++) {
			list.add(parse(notices.getJSONObject(i)));
		}
		return list;
	}
	/**
	 * Scans mImgs in order and returns true on the first image whose mLocalPath equals filePath
	 * ignoring case, so IMG.JPG matches img.jpg. It returns false when the list is empty or
	 * nothing matches.
	 */
	public boolean existImage(String filePath){
		for (int i = 0; i < mImgs.size(); i++) {
			ImageInfo img = mImgs.get(i);
			if(img.mLocalPath.equalsIgnoreCase(filePath)){
				return true;
			}			
		}
		return false;
	}

	/**
	 * One reply to a notice, filled from reply JSON by PolicyNotice.parse or by
	 * PolicyNoticeComment.parse.
	 */
	public static class PolicyNoticeComment{
	
		private PolicyNotice policNotice;
		private String replyId;
		private String replyContent;
		private String senderName;
		private String replyerName;
		private String senderPortrait;
		private String senderId;//用户id
		private String replyerId;
		/**
		 * Neither parser reads gender or uType; they change only through their setters.
		 */
		private int gender;
		private int uType;
		private Date time;
		 
		
		public PolicyNotice getPolicNotice() {
			return policNotice;
		}
		public void setPolicNotice(PolicyNotice policNotice) {
			this.policNotice = policNotice;
		}
		public String getReplyId() {
			return replyId;
		}
		public void setReplyId(String replyId) {
			this.replyId = replyId;
		}
	
		public String getSenderName() {
			return senderName;
		}
		public void setSenderName(String senderName) {
			this.senderName = senderName;
		}
		public String getReplyerName() {
			return replyerName;
		}
		public void setReplyerName(String replyName) {
			this.replyerName = replyName;
		}
		public String getSenderPortrait() {
			return senderPortrait;
		}
		public void setSenderPortrait(String senderPortrait) {
			this.senderPortrait = senderPortrait;
		}
		public String getSenderId() {
			return senderId;
		}
		public void setSenderId(String senderId) {
			this.senderId = senderId;
		}
		
		public String getReplyerId() {
			return replyerId;
		}
		public void setReplyerId(String replyerId) {
			this.replyerId = replyerId;
		}
		public int getGender() {
			return gender;
		}
		public void setGender(int gender) {
			this.gender = gender;
		}
		public int getuType() {
			return uType;
		}
		public void setuType(int uType) {
			this.uType = uType;
		}
		public Date getTime() {
			return time;
		}
		public void setTime(Date mtime) {
			this.time = mtime;
		}
		public String getReplyContent() {
			return replyContent;
		}
		public void setReplyContent(String replyContent) {
			this.replyContent = replyContent;
		}
		
		/**
		 * True when the reply has no separate target: replyerName is null, blank after trimming,
		 * 0, the text null in any case, or equal to senderName. For example, senderName Alice with
		 * replyerName Alice gives true, while replyerName Bob gives false.
		 */
		public   boolean ignoreTarget(){
			if(replyerName==null || replyerName.trim().equals("")||replyerName.trim().equalsIgnoreCase("0")||replyerName.equalsIgnoreCase("null")||replyerName.equals(senderName)){
				return true;
			}
			
			return false;
		}
		/**
		 * Uses the same key mapping and time conversion as the reply loop in PolicyNotice.parse
		 * but leaves policNotice null. Any element that throws aborts the whole list.
		 */
		public static ArrayList<PolicyNoticeComment> parse(JSONArray j) throws Exception  {
			
			ArrayList<PolicyNoticeComment> commentlist  = new ArrayList<PolicyNotice.PolicyNoticeComment>();
			for (int i = 0; i < j.length(); i++) {
				JSONObject r = j.getJSONObject(i);
				PolicyNoticeComment comment  = new PolicyNoticeComment();
				if(r.has("reply_id")){
					comment.replyId= r.getString("reply_id");
				}
				if(r.has("notice")){
					comment.replyContent= r.getString("notice");
				}
				if(r.has("user_id_send")){
					comment.senderId= r.getString("user_id_send");
				}
				if(r.has("user_name_send")){
					comment.senderName= r.getString("user_name_send");
				}
				if(r.has("user_id_reply")){
					comment.replyerId= r.getString("user_id_reply");
				}
				if(r.has("user_name_reply")){
					comment.replyerName= r.getString("user_name_reply");
				}
				if(r.has("send_portrait")){
					comment.senderPortrait = r.getString("send_portrait");
				}
				if(r.has("time")){
					SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				     long stamp = Long.parseLong(r.getString("time")+"000");
					 String d = format.format(stamp);
					 comment.time = format.parse(d);
				}
				commentlist.add(comment);				
			}
			
			return commentlist;
		}
	}

	
	
	
}
