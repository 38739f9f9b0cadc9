/*
 * Application subclass that starts the process-wide services and holds state that screens share
 * through getInstance. onCreate sets up crash reporting, the chat SDK helper, the image loader and
 * device info. It then registers a receiver that keeps every incoming chat message and raises a
 * system notification, with one notification per sender or per group. Login has two stages, both
 * reporting through listeners: login posts credentials to the app server on an AsyncTask and
 * stores the returned user, and loginHuanXin signs into the chat service and loads its groups and
 * contacts. The current user lives in MibabyManager and is reloaded from the local database
 * whenever it is missing or invalid; clear and logout undo both stages and open the login screen.
 */
package com.elneto.mibaby.bureau;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.HanziToPinyin;
import com.elneto.mibaby.bureau.activity.MiLoginActivity;
import com.elneto.mibaby.bureau.api.ApiClient;
import com.elneto.mibaby.bureau.api.AppContext;
import com.elneto.mibaby.bureau.api.Result;
import com.elneto.mibaby.bureau.bean.BureauInfo;
import com.elneto.mibaby.bureau.bean.Message;
import com.elneto.mibaby.bureau.bean.School;
import com.elneto.mibaby.bureau.bean.SchoolClass;
import com.elneto.mibaby.bureau.bean.Session;
import com.elneto.mibaby.bureau.bean.UserInfo;
import com.elneto.mibaby.bureau.bean.Users;
import com.elneto.mibaby.bureau.chatui.MibabyHXSDKHelper;
import com.elneto.mibaby.bureau.chatui.activity.ChatActivity;
import com.elneto.mibaby.bureau.chatui.db.UserDao;
import com.elneto.mibaby.bureau.chatui.domain.User;
import com.elneto.mibaby.bureau.db.SystemUserDao;
import com.elneto.mibaby.bureau.utils.CryptoUtils;
import com.elneto.mibaby.bureau.utils.GetEinfo;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both static self-references are assigned in onCreate, so getInstance and applicationContext are
 * null until the system has created the application.
 */
public class MibabyApplication extends AppContext {

    /**
     * Set in onCreate and passed to the chat helper's onInit and to GetEinfo.
     */
    public static Context applicationContext;
    private static MibabyApplication instance;
    /**
     * Computed once in onCreate and sent with every app-server login request from LoginTask.
     */
    private static String einfo;

    /**
     * Every message delivered by the new-message broadcast, in arrival order. This class only
     * appends to it, and setNotification counts over it, so its counts are totals since the list
     * was created unless other code clears it through getMsgs.
     */
    private List<EMMessage> msgs;
    /**
     * Maps a sender id (private chat) or a group id to its notification id. Later messages in the
     * same conversation reuse the id, so the system replaces the earlier notification instead of
     * adding a new one.
     */
    private Map<String, Integer> notificationIdMap;
    /**
     * Next notification id to hand out. It starts at 1 and grows by one for each conversation seen
     * for the first time.
     */
    private int nextNotificationId = 1;
    /**
     * Name of the SharedPreferences file that saveUserPerferences writes.
     */
    public static final String PREFERENCE_NAME = "mibaby_private";

    /**
     * Key passed to CryptoUtils.encode when the password is written to preferences.
     */
    public static final String CRYPTO_KEY = "YOUR_CRYPTO_KEY";

    /**
     * App id given to CrashReport.initCrashReport in onCreate.
     */
    public static final String BUGLY_APPID = "YOUR_BUGLY_APP_ID";

    /**
     * Result code that LoginTask.onPostExecute compares with the server reply. On a match the
     * entity is parsed as the user, preferences and system data are saved, and onLoginSuccess
     * fires.
     */
    public static final String LOGIN_SUCCESS = "10018";

    /**
     * Result code for the first-login branch. The user is parsed and preferences saved, but no
     * system-user record is written, no crash-report user id is set, and the listener gets
     * onFirstLogin.
     */
    public static final String LOGIN_FIRST_TIME = "10050";

    public static final String GET_NURSERY_OK = "20004";

    public static final String UNLOGIN = "10031";

    public static final String DELETE_OK = "21002";

    /**
     * Resolved once when the class loads. The two folders below end with a slash, so a file name
     * can be appended directly.
     */
    public static String sdPath = Environment
            .getExternalStorageDirectory().getAbsolutePath();
    public static String IMAGE_DIR = sdPath + "/mibaby/images/";
    public static String AUDIO_DIR = sdPath + "/mibaby/audios/";

    /**
     * Intent extra keys, namespaced with the package name, that screens use to pass values to each
     * other.
     */
    public static class Extra {
        public final static String VIEW_CHILD = "com.elneto.mibaby.bureau.VIEW_CHILD";
        public static final String CHILD_ID = "com.elneto.mibaby.bureau.CHILD_ID";

        public static final String IMAGES = "com.elneto.mibaby.bureau.IMAGES";
        public static final String IMAGE_POSITION = "com.elneto.mibaby.bureau.IMAGE_POSITION";

        public static final String GROW_ID = "com.elneto.mibaby.bureau.GROW_ID";
        public static final String GROW_POSITION = "com.elneto.mibaby.bureau.GROW_POSITION";
    }

    // 环信
    public static String currentUserNick = "";
    /**
     * Created when the class loads and initialised in onCreate. The contact-list, chat-id,
     * password and chat-logout methods below only delegate to it.
     */
    public static MibabyHXSDKHelper hxSDKHelper = new MibabyHXSDKHelper();

    /**
     * Uses the same placeholder while loading, for an empty URI and on failure, and caches in
     * memory and on disk while honouring EXIF orientation. Unlike the avatar sets below, it
     * decodes with an integer sample size and fades images in over 500 ms.
     */
    public static DisplayImageOptions defaultOptions = new
            DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.no_img)
            .showImageForEmptyUri(R.drawable.no_img)
            .showImageOnFail(R.drawable.no_img)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .displayer(new FadeInBitmapDisplayer(500)).build();

    /**
     * The avatar option sets from here on share one pattern: a single placeholder for all three
     * states, both caches, EXIF orientation, and the library's default scaling and display.
     */
    public static DisplayImageOptions defaultUserOptions = new
            DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_user_avatar)
            .showImageForEmptyUri(R.drawable.default_user_avatar)
            .showImageOnFail(R.drawable.default_user_avatar)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();

    public static DisplayImageOptions defaultBureauOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.policy_notice_sender)
            .showImageForEmptyUri(R.drawable.policy_notice_sender)
            .showImageOnFail(R.drawable.policy_notice_sender)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();

    public static DisplayImageOptions defaultDadOptions = new
            DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_dad_avatar)
            .showImageForEmptyUri(R.drawable.default_dad_avatar)
            .showImageOnFail(R.drawable.default_dad_avatar)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();
    public static DisplayImageOptions defaultMomOptions = new
            DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_mom_avatar)
            .showImageForEmptyUri(R.drawable.default_mom_avatar)
            .showImageOnFail(R.drawable.default_mom_avatar)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();

    /**
     * Gray variants of the parent and teacher avatars use their own placeholders but are otherwise
     * built like the colour sets.
     */
    public static DisplayImageOptions defaultDadOptions_gray = new
            DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_dad_gray)
            .showImageForEmptyUri(R.drawable.default_dad_gray)
            .showImageOnFail(R.drawable.default_dad_gray)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();
    public static DisplayImageOptions defaultMomOptions_gray = new
            DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_mom_gray)
            .showImageForEmptyUri(R.drawable.default_mom_gray)
            .showImageOnFail(R.drawable.default_mom_gray)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();

    public static DisplayImageOptions defaultTeacherOptions = new
            DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_teacher_avatar)
            .showImageForEmptyUri(R.drawable.default_teacher_avatar)
            .showImageOnFail(R.drawable.default_teacher_avatar)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();

    public static DisplayImageOptions defaultTeacherMaleOptions = new
            DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_teacher_male)
            .showImageForEmptyUri(R.drawable.default_teacher_male)
            .showImageOnFail(R.drawable.default_teacher_male)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();

    public static DisplayImageOptions defaultTeacherOptions_gray = new
            DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_teacher_female_gray)
            .showImageForEmptyUri(R.drawable.default_teacher_female_gray)
            .showImageOnFail(R.drawable.default_teacher_female_gray)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();

    public static DisplayImageOptions defaultTeacherMaleOptions_gray = new
            DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_teacher_male_gray)
            .showImageForEmptyUri(R.drawable.default_teacher_male_gray)
            .showImageOnFail(R.drawable.default_teacher_male_gray)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();

    public static DisplayImageOptions defaultTeacherBgOptions = new
            DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.baby_default_teacher_bg)
            .showImageForEmptyUri(R.drawable.baby_default_teacher_bg)
            .showImageOnFail(R.drawable.baby_default_teacher_bg)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();


    /**
     * Singleton that holds the current user and session. Every user and session accessor in this
     * class goes through it.
     */
    public MibabyManager manager() {
        return MibabyManager.getInstance();
    }

    public final String PREF_USERNAME = "username";

    /**
     * Assigned by initImageLoader and kept static so the configuration can be reached after
     * startup.
     */
    public static ImageLoaderConfiguration config;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting starts before the rest of the setup, so it is already active while that
        // setup runs.
        CrashReport.initCrashReport(this, BUGLY_APPID, true);
        // Both collections are created before the receiver is registered, because onReceive
        // appends to msgs and setNotification reads the map.
        msgs = new ArrayList<EMMessage>();
        notificationIdMap = new HashMap<String, Integer>();
        applicationContext = this;
        instance = this;
        // Depends on applicationContext, which is assigned on the lines just above.
        hxSDKHelper.onInit(applicationContext);

        // Must run before any ImageLoader display call in the app. The library's singleton refuses
        // to load images until init has been given a configuration.
        initImageLoader(getApplicationContext());

        einfo = GetEinfo.getEinfo(applicationContext);


        // 收到消息的广播通知
        BroadcastReceiver msgReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries only the id. The full message is looked up in the chat
                // manager's local store.
                String msgId = intent.getStringExtra("msgid");

                // 收消息
                EMMessage message = EMChatManager.getInstance().getMessage(msgId);
                // Added before setNotification runs, so the counts computed there already include
                // this message.
                msgs.add(message);
                setNotification(message);
                Log.d("main", "new message id:" + msgId + " from:" + message.getFrom() + " type:" + message.getType() + " body:" + message.getBody());
                // 获取消息body
                switch (message.getType()) {
                    case TXT:
                        TextMessageBody txtBody = (TextMessageBody) message.getBody();
                        Log.d("", "text message from:" + message.getFrom() + " text:" + txtBody.getMessage() + " \n\r");
                        break;
                    case IMAGE:
                        ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
                        Log.d("", "img message from:" + message.getFrom() + " thumbnail:" + imgBody.getThumbnailUrl() + " remoteurl:" + imgBody.getRemoteUrl() + " \n\r");
                        break;
                    case LOCATION:
                        LocationMessageBody locationBody = (LocationMessageBody) message.getBody();
                        Log.d("", "location message from:" + message.getFrom() + " address:" + locationBody.getAddress() + " \n\r");
                        break;
                    case VOICE:
                        VoiceMessageBody voiceBody = (VoiceMessageBody) message.getBody();
                        Log.d("", "voice message from:" + message.getFrom() + " length:" + voiceBody.getLength() + " remoteurl:" + voiceBody.getRemoteUrl() + " \n\r");
                        break;
                    default:
                        break;
                }
            }
        };
        // A failure here is printed and startup continues, but no message notifications will be
        // raised.
        try {
            // 注册消息接收广播
            IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
            // Registered on the application itself, so the receiver stays active for the life of
            // the process.
            registerReceiver(msgReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Raises one notification per conversation, using the sender id as the key for private chats
     * and the recipient group id for group chats. The text shows how many stored messages that
     * conversation has.
     */
    private void setNotification(EMMessage message) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Fields are set directly on the Notification object, and the title and text go in through
        // setLatestEventInfo below.
        Notification notification = new Notification();

        // 设置通知的图标
        notification.icon = R.drawable.ic_launcher;
        // 设置通知时间
        notification.when = System.currentTimeMillis();
        // 设置通知的铃声和振动
        notification.defaults = Notification.DEFAULT_SOUND;
        // Sound and vibration are OR-ed into the defaults bitmask. FLAG_AUTO_CANCEL removes the
        // notification when the user taps it.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        String from = message.getFrom();
        String to = message.getTo();
        Intent intent = new Intent(this, ChatActivity.class);
        // A message addressed to the current user's id is treated as a private chat. Any other
        // recipient is treated as a group id. getCurrentUser may reload the user from the local
        // database before the comparison.
        if (to.equals(getCurrentUser().getId())) {
            intent.putExtra("userId", from); // 跳转到私聊界面, 用户为from,当前用户为to
            // Counts stored messages from this sender to the current user, this one included.
            int count = 0;
            for (EMMessage e : msgs) {
                if (e.getFrom().equals(from) && e.getTo().equals(getCurrentUser().getId())) {
                    count += 1;
                }
            }
            // 第一条消息时为该会话分配通知id
            if (count <= 1) {
                // Example: the first message from sender A gives count 1, so A gets id 1 and
                // nextNotificationId becomes 2. A second message from A gives count 2, reuses id
                // 1, and the notification is replaced with the text for 2 messages.
                notificationIdMap.put(from, nextNotificationId);
                nextNotificationId += 1;
            }

            // The sender's display name comes from mUsersList by uid. It stays empty if the list
            // is empty or has no match, and that selects the generic wording below.
            Users.UsersList ulist = this.getmUsersList();
            String name = "";
            if(ulist != null && ulist.size() != 0) {
                for(Users u:ulist) {
                    if(u.getUid().equals(from)) {
                        name = u.getUserName();
                        break;
                    }
                }
            }

            // The notification id is also the PendingIntent request code, so each conversation has
            // its own PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one.
            int id = notificationIdMap.get(from);
            PendingIntent pIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The sender name and the count are placed into the fixed Chinese message text.
            if(!name.equals("")) {
                String content = "你收到来自" + name + "的" + count + "条消息";
                setLatestEventInfo(notification, "眯宝贝", content, pIntent);
            } else {
                String content = "你收到来自一位用户的" + count + "条消息";
                setLatestEventInfo(notification, "眯宝贝", content, pIntent);
            }
            // 向系统发送该通知
            manager.notify(id, notification);
        } else {
            // chatType 2 with groupId opens ChatActivity in group mode. The "push" value under
            // "from" marks that it was opened from a notification.
            intent.putExtra("chatType", 2);// 跳转到群聊界面, 群为to
            intent.putExtra("groupId", to);
            intent.putExtra("from", "push");
            int count = 0;
            // Every stored message addressed to this group is counted, whatever its sender.
            for (EMMessage e : msgs) {
                if (e.getTo().equals(message.getTo()))
                    count += 1;
            }
            // 第一条消息时为该群分配通知id
            if (count <= 1) {
                // Same first-message rule as the private branch, keyed by group id.
                notificationIdMap.put(to, nextNotificationId);
                nextNotificationId += 1;
            }

            // Looks the group up in the chat SDK's local group list. If it is not loaded, no
            // notification is shown, although the group may already have an id in the map.
            EMGroup g = EMGroupManager.getInstance().getGroup(to);
            if (g != null) {
                String groupname = g.getGroupName();
                String content = "你收到来自" + groupname + "的" + count + "条群消息";
                int id = notificationIdMap.get(to);
                PendingIntent pIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                setLatestEventInfo(notification, "眯宝贝", content, pIntent);
                // 向系统发送该通知
                manager.notify(id, notification);
            }
        }



    }

    /**
     * Stands in for Notification.setLatestEventInfo, which API 35 no longer has: the system builds
     * the notification's views from these extras.
     */
    private static void setLatestEventInfo(Notification notification, String title, String text, PendingIntent intent) {
        // The system builds the notification's title and text from these extras. The content
        // intent opens the chat when the notification is tapped.
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        notification.contentIntent = intent;
    }

    /**
     * Returns the list object itself, so changes made by callers affect the counts in
     * setNotification.
     */
    public List<EMMessage> getMsgs() {
        return this.msgs;
    }

    public Map<String, Integer> getNotificationIdMap() {
        return this.notificationIdMap;
    }

    public static MibabyApplication getInstance() {
        return instance;
    }

    /**
     * Runs the reload check on every call, so this and every getter built on it (uid, classes,
     * school, bureau) may read the local database.
     */
    public UserInfo getCurrentUser() {
        checkAndReloadSysData();
        return manager().getUser();
    }

    public void checkAndReloadSysData() {
        UserInfo u = this.manager().getUser();
        // Reloads when no user is held or when the held user reports that it is not valid.
        if(u == null || !u.valid()) {
            reloadSysUser();
        }

    }

    void reloadSysUser() {
        SystemUserDao sysuser = new SystemUserDao(this);

        // Whatever the DAO returns is stored as the current user, even if it is null.
        UserInfo u = sysuser.getActiveSystemUser(this);
        this.manager().setUser(u);
    }

    /**
     * Parsing errors from UserInfo.parse propagate to the caller. LoginTask catches them and
     * reports onFailed.
     */
    public UserInfo setUser(org.json.JSONObject user) throws Exception {
        UserInfo u = UserInfo.parse(this, user);
        this.manager().setUser(u);
        return u;
    }

    /**
     * The session comes from the manager; getSid, setSid and isLogined all read or write through
     * it.
     */
    public Session getSession() {
        return this.manager().getSession();
    }

    public void setSid(String sid) {
        this.getSession().setSid(sid);
    }

    public String getSid() {
        return this.getSession().getSid();
    }

    public boolean isLogined() {
        return this.getSession().isLogined();
    }

    /**
     * Filled in by loginHuanXin after a chat login succeeds.
     */
    public Map<String, User> getContactList() {
        return hxSDKHelper.getContactList();
    }

    /**
     * 设置好友user list到内存中
     */
    public void setContactList(Map<String, User> contactList) {
        hxSDKHelper.setContactList(contactList);
    }

    /**
     * 获取当前登陆用户名
     */
    public String getUserName() {
        // Returns the chat-service id stored by setHXUserName, which is not the app-server login
        // id.
        return hxSDKHelper.getHXId();
    }

    /**
     * 获取密码
     */
    public String getPassword() {
        return hxSDKHelper.getPassword();
    }

    /**
     * 设置用户名
     */
    public void setHXUserName(String username) {
        hxSDKHelper.setHXId(username);
    }

    /**
     * 设置密码
     */
    public void setHXPassword(String pwd) {
        hxSDKHelper.setPassword(pwd);
    }

    /**
     * 退出环信登录
     */
    public void logout(final EMCallBack emCallBack) {
        hxSDKHelper.logout(emCallBack);
    }

    /**
     * 初始化图片加载器
     */
    public static void initImageLoader(Context context) {
        // Loader threads run one step below normal priority. The memory cache keeps only one size
        // of each image, the disk cache holds up to 50 MB under MD5-named files, and LIFO order
        // loads the most recently requested images first.
        config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Sets the index letter used to group a contact in a list.
     */
    protected void setUserHearder(String username, User user) {
        String headerName = null;
        // The nickname is used when it is present, otherwise the username.
        if (!TextUtils.isEmpty(user.getNick())) {
            headerName = user.getNick();
        } else {
            headerName = user.getUsername();
        }
        // The fixed "new friends" entry gets an empty header.
        if (username.equals("item_new_friends")) {
            user.setHeader("");
        } else if (Character.isDigit(headerName.charAt(0))) {
            user.setHeader("#");
        } else {
            // The first character is converted to pinyin, and the first letter of the result is
            // uppercased. For example, a Chinese character whose pinyin starts with z gives "Z".
            user.setHeader(HanziToPinyin.getInstance().get(headerName.substring(0, 1)).get(0).target.substring(0, 1).toUpperCase());
            // If the conversion gives anything outside a to z, the contact falls back to "#".
            char header = user.getHeader().toLowerCase().charAt(0);
            if (header < 'a' || header > 'z') {
                user.setHeader("#");
            }
        }
    }

    /**
     * 环信登录
     */
    public void loginHuanXin(final String userName, final String password, final LoginHuanXinListener listener) {
        // The login runs asynchronously. The listener is called from the SDK callbacks, not from
        // the calling thread.
        EMChatManager.getInstance().login(userName, password,
                new EMCallBack() {

                    @Override
                    public void onSuccess() {

                        // The chat credentials are stored only after the server accepts them.
                        setHXUserName(userName);
                        setHXPassword(password);

                        try {
                            // 加载数据到内存,环信的步骤
                            EMGroupManager.getInstance().loadAllGroups();
                            EMChatManager.getInstance().loadAllConversations();
                            // 获取好友列表
                            List<String> usernames = EMContactManager.getInstance()
                                    .getContactUserNames();
                            Map<String, User> userlist = new HashMap<String, User>();
                            // 为每个好友设置索引头
                            for (String username : usernames) {
                                User user = new User();
                                user.setUsername(username);
                                setUserHearder(username, user);
                                userlist.put(username, user);
                            }
                            // 添加"申请与通知"
                            User newFriends = new User();
                            newFriends.setUsername("item_new_friends");
                            String strChat = "xxxx";

                            newFriends.setNick(strChat);

                            newFriends.setHeader("");
                            userlist.put("item_new_friends", newFriends);
                            // 添加"群聊"
                            User groupUser = new User();
                            String strGroup = "xxxxx";
                            groupUser.setUsername("item_groups");
                            groupUser.setNick(strGroup);
                            groupUser.setHeader("");
                            userlist.put("item_groups", groupUser);


                            // 存入内存
                            setContactList(userlist);
                            // 存入db

                            UserDao dao = new UserDao(MibabyApplication.this);
                            List<User> users = new ArrayList<User>(
                                    userlist.values());
                            dao.saveContactList(users);

                            // 从服务器获取群聊列表
                            EMGroupManager.getInstance().getGroupsFromServer();
                            // Success is reported only after groups, conversations and contacts
                            // are loaded and saved.
                            listener.onLoginSuccess(userName);

                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onFailed(userName, "-1", "Huanxin em error : " + e.getMessage());
                        }
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                        // Progress from the chat SDK is passed through unchanged.
                        listener.onLoginHuanxinProgress(progress, status);
                    }

                    @Override
                    public void onError(final int code, final String message) {
                        // Chat-server errors go to a separate callback from local exceptions, with
                        // the numeric code turned into a string.
                        listener.onLoginHuanxinFailed(userName, String.valueOf(code), message);
                    }
                });
    }

    public void setUid(String uid) {
        // Works on whatever getCurrentUser returns, which may be a user freshly reloaded from the
        // database.
        this.getCurrentUser().setId(uid);
    }

    public String getUid() {
        return this.getCurrentUser().getId();
    }

    /**
     * The uid is stored as given and the password is encoded with CRYPTO_KEY. commit writes
     * synchronously before returning.
     */
    public void saveUserPerferences(String uid, String pwd) {
        getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
                .edit().putString("uid", uid)
                .putString("pwd", CryptoUtils.encode(CRYPTO_KEY, pwd))
                .commit();
    }

    public List<SchoolClass> getClasses() {

        return this.getCurrentUser().getClasses();
    }

    public School getSchool() {

        return this.getCurrentUser().getSchool();
    }

    public String getHxPwd() {
        return this.getCurrentUser().getHXPwd();
    }

    /**
     * A message list that other screens can read and replace. This class never fills it.
     */
    List<Message> mMessages = new ArrayList<Message>();

    public List<Message> getMessages() {
        return mMessages;
    }

    public void setMessages(List<Message> messages) {
        this.mMessages = messages;
    }

    /**
     * Chains through getCurrentUser and getSchool, so it needs a loaded user that has a school.
     */
    public String getSchoolId() {
        return this.getSchool().getId();
    }

    private List<Users> users = new ArrayList<Users>();

    public List<Users> getUsers() {
        return users;
    }

    public void setUsers(List<Users> users) {
        this.users = users;
    }

    /**
     * getUserById checks for null because setUserList accepts any value.
     */
    private UserInfo.UserList mUserList = new UserInfo.UserList();

    public void setUserList(UserInfo.UserList l) {
        mUserList = l;
    }

    public UserInfo.UserList getUserList() {
        return mUserList;
    }

    public UserInfo getUserById(String id) {
        return mUserList != null ? mUserList.getUserById(id) : null;
    }

    /**
     * Read by setNotification to resolve sender names.
     */
    private Users.UsersList mUsersList = new Users.UsersList();

    public Users.UsersList getmUsersList() {
        return mUsersList;
    }

    public void setmUsersList(Users.UsersList mUsersList) {
        this.mUsersList = mUsersList;
    }

    public Users getUsersById(String id) {
        return mUsersList != null ? mUsersList.getUserById(id) : null;
    }

    /**
     * Like the school accessors, this goes through getCurrentUser and may reload from the
     * database.
     */
    public BureauInfo getBureauInfo() {
        return this.getCurrentUser().getBureau();
    }

    public String getBureauId() {
        return this.getBureauInfo().getBureauId();
    }

    /**
     * A listener is required because every outcome is reported through it. Each call starts a new
     * task and replaces the mLoginTask reference.
     */
    public void login(String id, String password, MibabyApplication.LoginCompletedListener listener) throws Exception {
        if (listener == null)
            throw new Exception("listener is null");
        mLoginTask = new LoginTask(id, password, listener);
        mLoginTask.execute();
    }

    LoginTask mLoginTask;

    /**
     * Posts the credentials and einfo in the background and turns the result into one listener
     * callback on the main thread.
     */
    class LoginTask extends AsyncTask<Void, Object, Result> {

        private String mId;
        private String mPassword;
        private LoginCompletedListener mListener;
        /**
         * Set when doInBackground has already reported an exception, so onPostExecute adds no
         * second callback.
         */
        private boolean failed = false;

        public LoginTask(String username, String password, LoginCompletedListener listener) {
            mId = username;
            mPassword = password;
            mListener = listener;
        }

        @Override
        protected void onPostExecute(Result result) {
            // AsyncTask delivers the published progress before onPostExecute, so failed is already
            // set when the request threw.
            if (!this.failed) {
                if (result != null && LOGIN_SUCCESS.equals(result.getCode())) {
                    try {
                        UserInfo u = MibabyApplication.this.setUser((org.json.JSONObject) result.entity);
                        // Crash reports from then on are tagged with this user's id.
                        CrashReport.setUserId(u.getId());

                        // Preferences and the system-user record are saved before the listener is
                        // told, so the next screen can find the stored user.
                        saveUserPerferences(mId, mPassword);
                        MibabyApplication.this.saveSysData(u);
                        mListener.onLoginSuccess(mId);

                    } catch (Exception e) {
                        e.printStackTrace();
                        mListener.onFailed(mId, "-1", "exception:" + e.getMessage());
                    }
                } else if (LOGIN_FIRST_TIME.equals(result.getCode())) {
                    try {
                        MibabyApplication.this.setUser((org.json.JSONObject) result.entity);

                        MibabyApplication.this.saveUserPerferences(mId, mPassword);
                        this.mListener.onFirstLogin();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mListener.onFailed(mId, "-1", "exception:" + e.getMessage());
                    }
                } else {
                    // Any other code from the server is passed on together with its message.
                    mListener.onLoginAppServerFailed(mId, result.getCode(), result.getMessage());
                }
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Only an Exception payload is handled; that is the only thing doInBackground
            // publishes.
            if (values != null && values.length > 0) {
                if (values[0] instanceof Exception) {
                    Exception ex = (Exception) values[0];
                    this.failed = true;
                    mListener.onFailed(mId, "", ex.getMessage());
                }
            }
        }

        @Override
        protected Result doInBackground(Void... params) {
            Result result = null;
            try {
                // einfo was set in onCreate and is sent along with the credentials.
                result = ApiClient.bureauLogin(MibabyApplication.this, mId, mPassword, einfo);
            } catch (Exception e) {
                e.printStackTrace();
                // The exception is routed through publishProgress so the listener is called on the
                // main thread and not on the worker.
                this.publishProgress(e);
            }
            return result;
        }
    }

    public interface LoginCompletedListener {
        void onFirstLogin();

        void onLoginSuccess(String userId);

        void onFailed(String userId, String errorCode, String errorMsg);

        void onLoginAppServerFailed(String userId, String errorCode, String errorMsg);

    }

    public interface LoginHuanXinListener {

        void onLoginSuccess(String userId);

        void onFailed(String userId, String errorCode, String errorMsg);

        void onLoginHuanxinProgress(int progress, String status);

        void onLoginHuanxinFailed(String userId, String errorCode, String errorMsg);

    }

    /**
     * Ends the local session, its stored user and the chat login without telling the app server.
     */
    public void clear() {
        // The stored user is deleted using the user id while the manager still holds that user,
        // before manager().logout clears it.
        new SystemUserDao(this).deleteSystemUser(getCurrentUser().getUserId());
        manager().logout();
        // The chat logout is asynchronous, and its outcome is only logged.
        MibabyApplication.getInstance().logout(new EMCallBack() {

            @Override
            public void onSuccess() {

                Log.i("MibabyApplication", "注销环信成功");
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {

                Log.e("MibabyApplication", "注销环信失败:" + message);
            }
        });
        Intent intent = new Intent(this, MiLoginActivity.class);
        // NEW_TASK is required to start an activity from the application context. CLEAR_TASK
        // removes the screens that were open, so Back cannot return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Same as clear, plus a server logout request with the session id taken before the local
     * logout. The local logout does not wait for that request.
     */
    public void logout() {
        // The session id must be read here, because the manager logout below clears the session.
        String sid = getSid();
        new SystemUserDao(this).deleteSystemUser(getCurrentUser().getUserId());
        manager().logout();
        // Nothing waits for this request, and its result is not used.
        LogoutTask mLogoutTask = new LogoutTask();
        mLogoutTask.execute(sid);
        MibabyApplication.getInstance().logout(new EMCallBack() {

            @Override
            public void onSuccess() {

                Log.i("MibabyApplication", "注销环信成功");
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {

                Log.e("MibabyApplication", "注销环信失败:" + message);
            }
        });
        Intent intent = new Intent(this, MiLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Sends the logout request in the background. There is no callback, so the server's reply is
     * not acted on.
     */
    class LogoutTask extends AsyncTask<String, Object, Result> {


        @Override
        protected Result doInBackground(String... params) {
            Result result = null;
            try {
                // params[0] is the session id that logout captured.
                result = ApiClient.logout(MibabyApplication.this, params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                this.publishProgress(e);
            }
            return result;
        }
    }

    /**
     * Stores the user with the current session as the active system user. That record is what
     * reloadSysUser reads back. A null user is ignored.
     */
    public void saveSysData(UserInfo u) {
        if (u != null) {
            SystemUserDao sysuser = new SystemUserDao(this);
            sysuser.setCurrentSystemUser(this, u, this.getSession());
        }
    }

    /**
     * Saves the user the manager holds now, without the reload that getCurrentUser would do.
     */
    public void saveSysData() {
        if (this.manager().getUser() != null) {
            saveSysData(manager().getUser());
        }
    }

}
