/*
 * Collects the server endpoint addresses as string constants, each built by joining the HTTPS
 * scheme, HOST and a slash into URL_API_HOST and then appending a resource path. Nothing here
 * sends a request; callers take a constant and use it as the address of their request. Every field
 * is a static final String made only from literals and other such constants, so each is a
 * compile-time constant that Java inlines into the classes that read it. A change to HOST or to a
 * path therefore only reaches callers that are recompiled.
 */
package com.elneto.mibaby.bureau.api;

public class URLs {
	/**
	 * Bare host name with no scheme and no trailing slash; URL_API_HOST supplies both, so adding
	 * either here would double them.
	 */
	public static final String HOST = "api.nursery.example";
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    private static final String URL_SPLITTER = "/";
    private static final String URL_UNDERLINE = "_";
	/**
	 * Base for every server endpoint below: scheme, then HOST, then the splitter, so each path
	 * appended after it starts right after the host's slash.
	 */
	public static final String URL_API_HOST = HTTPS + HOST + URL_SPLITTER;
	public static final String VALIDATE_PHONE = URL_API_HOST + "user/validatePhone"; // 验证手机号
	public static final String VALIDATE_CAPTCHA = URL_API_HOST + "user/validateCaptcha"; // 验证验证码
	public static final String REGISTER = URL_API_HOST + "user/register"; // 注册
	public static final String LOGOUT = URL_API_HOST + "user/logout"; // 注销
	public static final String LOGIN = URL_API_HOST + "user/login";// 登录
	/**
	 * Bureau accounts log in at their own path, not at the LOGIN path above.
	 */
	public static final String BUREAU_LOGIN = URL_API_HOST + "bureau/login";
	public static final String ISPHONEREGIST = URL_API_HOST+ "user/isExistUser";
	public static final String GET_USERINFO = URL_API_HOST + "user/getUserInfo"; // 获取用户信息
	/**
	 * Resolves to the same user/put path as UPDATE_PASSWORD further down, so both names point to
	 * one endpoint.
	 */
	public static final String UPDATE_USER_NAME = URL_API_HOST + "user/put"; // 更改用户姓名
	public static final String RESETPWD = URL_API_HOST+ "user/find_reset_pwd";
	/**
	 * The trailing 1 is a fixed path segment carried in the constant, so callers append nothing to
	 * it.
	 */
	public static final String RESETVERIFY = URL_API_HOST + "user/verify/resetpwd/1";
	public static final String VERIFY = URL_API_HOST + "user/verify";
	
	public static final String UPDATE_USER_IMG = URL_API_HOST + "user/upload"; // 上传图片
	public static final String POST_POLICY = URL_API_HOST + "policyNotice/post"; // 发布通知
	public static final String GET_POLICY_NOTICE = URL_API_HOST + "policyNotice/get"; // 获取政策通知
	public static final String GET_POLICY_NOTICE_DETAIL = URL_API_HOST + "policyNotice/getDetail"; // 获取通知详情
	/**
	 * Built from its own literal rather than URL_API_HOST, so this map place search uses plain
	 * HTTP on another host and is not affected by changes to HOST.
	 */
	public static final String GET_NEARBY = "http://api.map.baidu.com/place/v2/search";//百度搜索周边

	
	public static final String GET_SCHOOL_LIST = URL_API_HOST + "policyNotice/listSchool"; // 幼儿园列表
	
	public static final String APPLY_REVOKE = URL_API_HOST + "apply/revoke"; // 撤销申请
	public static final String GET_Unread_Number = URL_API_HOST + "class/getClassUnReadNum";//获取未读消息
	
	public static final String POLICY_REPLY = URL_API_HOST + "PolicyNotice/reply"; // 回复政策通知
	public static final String GET_POLICY_GETREPLY = URL_API_HOST + "PolicyNotice/getReply"; // 获取政策评论列表
	
	public static final String DELETE_POLICY_REPLY = URL_API_HOST + "PolicyNotice/deleteReply"; // 删除评论
	
	public static final String POST_Clear_User = URL_API_HOST + "user/resetUser";//清空成员
	public static final String ReinviteUser=URL_API_HOST+"user/resendInvite";//重新邀请用户
	public static final String GET_CHATUSER_LIST = URL_API_HOST + "class/getChatUserList"; //班级聊天成员列表
	public static final String GET_CHAT_GROUP_USERS = URL_API_HOST + "/chat/getChatGroupUsers"; //聊天群组成员列表
	public static final String GET_BUREAU_CHAT_GROUP_USERS = URL_API_HOST + "/bureau/getChatList";
	public static final String GET_BUREAU_CHAT_LIST = URL_API_HOST + "bureau/getChatList";
	public static final String GET_DIZIGUI = URL_API_HOST + "/Discover/getDizi";
	public static final String GET_NOTICE_STAT = URL_API_HOST + "policyNotice/getStat";
	public static final String GET_CLESSUSERS_BY_GROUPID = URL_API_HOST + "/class/getClassUserList";
	public static final String GET_SCHOOL_CLASS = URL_API_HOST + "school/getSchoolListByArea";//获取幼儿园列表
	public static final String GET_IMPORTANT_MSG = URL_API_HOST + "message/getImportantMsg";// 获取重要消息(审核消息和通知消息)
	public static final String AUDIT_INVITE = URL_API_HOST + "apply/checkRelation";//消息处理
	
	
	public static final String NOTICE_GETREPLY = URL_API_HOST + "notice/getReply"; //获取回复列表
	public static final String NOTICE_GET_STAT = URL_API_HOST + "/notice/getStat"; //统计家长回复
	public static final String NOTICE_POST_STAT = URL_API_HOST + "notice/postStat"; //统计家长回复
	public static final String NOTICE_GET_STAT_DETAIL= URL_API_HOST + "/notice/getStatDetail"; //统计家长回复
	public static final String GET_NOTICES = URL_API_HOST + "notice/get"; //获取通知列表
	public static final String GET_NOTICE = URL_API_HOST + "notice/getDetailed"; //获取通知详情
	public static final String GROW_SHARE=URL_API_HOST+"growth/share";//班级成长推送
	public static final String GROWTH_GETREPLY=URL_API_HOST+"growth/getReply";//班级成长回复
	
	public static final String GET_CLASS_FRIEND=URL_API_HOST+"friend/get";//获取班级好友
	public static final String GET_MESSAGE=URL_API_HOST+"message/get";//获取消息
	/**
	 * Same path as GET_USERINFO; either constant yields the user/getUserInfo endpoint.
	 */
	public static final String GET_USER=URL_API_HOST+"user/getUserInfo";//获取用户信息
	public static final String GET_SCHOOL = URL_API_HOST + "school/get"; //获取幼儿园列表
	public static final String GET_AREA = URL_API_HOST + "area/get"; //获取区域列表
	public static final String GET_CONFIG = URL_API_HOST + "Config/get"; //获取配置信息
	public static final String GET_ALL_TEACHER = URL_API_HOST + "school/getTeacherBySchoolId";
	public static final String UPDATE_PASSWORD = URL_API_HOST + "user/put";
	public static final String UPDATEAPP = URL_API_HOST + "version/getBureau"; // 检查更新版本
}
