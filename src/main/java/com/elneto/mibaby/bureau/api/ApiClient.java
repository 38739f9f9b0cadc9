/*
 * Sends the app's API requests as multipart POSTs through Apache Commons HttpClient, and fetches
 * images and files with plain GETs. Each endpoint method fills a parameter map and calls
 * http_post. http_post calls _post_string, which adds the session id when logged in and sends the
 * request with the cached cookie and user agent. _post_string then saves any returned cookies and
 * strips control characters from the body before Result.parse. When the parsed code says the
 * session has expired, http_post logs in again with the stored credentials and replays the request
 * once. The cookie and user agent live in static fields shared by every caller, and each request
 * builds its own HttpClient.
 */
package com.elneto.mibaby.bureau.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.bean.AudioInfo;
import com.elneto.mibaby.bureau.bean.PolicyNotice;
import com.elneto.mibaby.bureau.bean.School;
import com.elneto.mibaby.bureau.bean.UserInfo;
import com.elneto.mibaby.bureau.utils.CryptoUtils;
import com.elneto.mibaby.bureau.utils.GetEinfo;
import com.elneto.mibaby.bureau.utils.ImageUtils;
import com.elneto.mibaby.bureau.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {
	
	public static final String UTF_8 = "UTF-8";
	public static final String DESC = "descend";
	public static final String ASC = "ascend";

	/**
	 * Sets how many times each request loop runs. At 1, every request is tried once and its first
	 * HttpException or IOException is rethrown, wrapped in an AppException.
	 */
	public final static int RETRY_TIME = 1;
	/**
	 * Both timeouts are in milliseconds, so connecting and each socket read may each wait up to 15
	 * seconds.
	 */
	private static final int TIMEOUT_SOCKET = 15000;
	private static final int TIMEOUT_CONNECTION = 15000;
	
	/**
	 * Holds the Cookie header value for the whole process. When it is null or empty, getCookie
	 * reloads it from the stored "cookie" property. _post_string replaces it after each 200
	 * response that carries cookies.
	 */
	private static String appCookie;
	/**
	 * Built once by getUserAgent and reused for every later POST in the process.
	 */
	private static String appUserAgent;
	
	/**
	 * Only the in-memory copy is emptied. The persisted "cookie" property is untouched, so the
	 * next getCookie call reads the stored value back.
	 */
	public static void cleanCookie() {
		appCookie = "";
	}
	
	private static String getCookie(AppContext appContext) {
		// The stored property is read only when the cache is empty, so a cookie saved by
		// _post_string is served from memory afterwards.
		if (appCookie == null || appCookie == "") {
			appCookie = appContext.getProperty("cookie");
		}
		return appCookie;
	}
	
	private static String getUserAgent(AppContext appContext) {
		if (appUserAgent == null || appUserAgent == "") {
			// The result reads
			// mibaby/<versionName>_<versionCode>/Android/<release>/<model>/<appId>. For example,
			// versionName 1.2, versionCode 5, release 4.4 and model X give
			// mibaby/1.2_5/Android/4.4/X/ followed by the app id.
			StringBuilder ua = new StringBuilder("mibaby");
			ua.append('/' + appContext.getPackageInfo().versionName + '_'+ appContext.getPackageInfo().versionCode);// App版本
			ua.append("/Android");
			ua.append("/" + Build.VERSION.RELEASE);// 手机系统版本
			ua.append("/" + Build.MODEL); // 手机型号
			ua.append("/" + appContext.getAppId());// 客户端唯一标识
			appUserAgent = ua.toString();
		}
		return appUserAgent;
	}
	
	public static HttpClient getHttpClient() {
		// A fresh client is created per request, so no connection or cookie state carries over
		// between calls. Cookies reach the server only through the explicit Cookie header.
		HttpClient httpClient = new HttpClient();
		// 设置 HttpClient 接收 Cookie,用与浏览器一样的策略
		httpClient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		// 设置 默认的超时重试处理策略
		httpClient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,new DefaultHttpMethodRetryHandler());
		// 设置 连接超时时间
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT_CONNECTION);
		// 设置 读数据超时时间
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(TIMEOUT_SOCKET);
		// 设置 字符集
		httpClient.getParams().setContentCharset(UTF_8);
		return httpClient;
	}
	
	public static GetMethod getHttpGet(String url, String cookie, String userAgent) {
		GetMethod httpGet = new GetMethod( url);
		// 设置 请求超时时间
		httpGet.getParams().setSoTimeout(TIMEOUT_SOCKET);
		// The Host header is fixed whatever host the URL names. getNetBitmap and download pass
		// null for both cookie and user agent.
		httpGet.setRequestHeader("Host", "api.service.example");
		httpGet.setRequestHeader("Connection","Keep-Alive");
		httpGet.setRequestHeader("Cookie",cookie);
		httpGet.setRequestHeader("User-Agent",userAgent);
		return httpGet;
	}
	
	public static PostMethod getHttpPost( String url, String cookie, String userAgent) {
		PostMethod httpPost = new PostMethod(url);
		// 设置 请求超时时间
		httpPost.getParams().setSoTimeout(TIMEOUT_SOCKET);
		// Carries the same headers as getHttpGet; the caller attaches the multipart entity
		// afterwards.
		httpPost.setRequestHeader("Host", "api.service.example");
		httpPost.setRequestHeader("Connection","Keep-Alive");
		httpPost.setRequestHeader("Cookie", cookie);
		httpPost.setRequestHeader("User-Agent", userAgent);
		return httpPost;
	}
	
	private static String _post_string(MibabyApplication appContext,String url,Map<String, Object> params,Map<String, File> files) throws Exception 
	{
		// The connectivity check runs before any part is built, so an offline call fails fast with
		// AppException.network and sends nothing.
		if (!appContext.isNetworkConnected()){
			throw AppException.network(new Exception("没有可用的网络."));
		}
		String cookie = getCookie(appContext);
		String userAgent = getUserAgent(appContext);
		PostMethod httpPost = null;
		// Sizes the array exactly. For example, two params, one file and a logged-in user give 2 +
		// 1 + 1 = 4 parts, with the session id in the last slot.
		Part[] parts = new Part[(params == null ? 0 : params.size()) + (files == null ? 0 : files.size()) + (appContext.isLogined() ? 1 : 0) ];
		int i = 0;
		if (params != null) {
			for (String name : params.keySet()) {
				// Every value goes through String.valueOf, so an Integer page of 2 is sent as "2"
				// and a null value as "null".
				parts[i++] = new StringPart(name, String.valueOf(params.get(name)), UTF_8);
			}
		}
		if (files != null) {
			for (String file : files.keySet()) {
				try {
					// A missing file fails here, before anything is sent, and the
					// FileNotFoundException is rethrown unwrapped to the caller.
					parts[i++] = new FilePart(file, files.get(file));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
		if (appContext.isLogined()) {
			// Fills the single slot reserved above for logged-in users, which is always the last
			// index after params and files.
			parts[i] = new StringPart("sid",appContext.getSid());
		}
		String bodyString = "";
		// The same parts array is wrapped in a new MultipartRequestEntity on each pass. With
		// RETRY_TIME at 1, a failure sets time to 1 in the catch, which is not below 1, so the
		// error is rethrown after one attempt.
		for (int time = 0; time < RETRY_TIME; time++) {
			try {
				HttpClient httpClient = getHttpClient();
				
				httpPost = getHttpPost(url, cookie, userAgent);
				
				httpPost.setRequestEntity(new MultipartRequestEntity(parts, httpPost.getParams()));
				
				int statusCode = httpClient.executeMethod(httpPost);
				if (statusCode != HttpStatus.SC_OK) {
					throw AppException.http(statusCode);
				} else if (statusCode == HttpStatus.SC_OK) {
					// The cookies come from this client's state, which is new for each request, so
					// they are only those set by this response. Two cookies a=1 and b=2 become
					// "a=1;b=2;".
					Cookie[] cookies = httpClient.getState().getCookies();
					String tmpcookies = "";
					for (Cookie ck : cookies) {
						tmpcookies += ck.toString()+";";
					}
					//保存cookie
					if(appContext != null && tmpcookies != ""){
						appContext.setProperty("cookie", tmpcookies);
						appCookie = tmpcookies;
					}
				}
				// The body is read only after a 200 status, because every other status has already
				// thrown.
				bodyString = httpPost.getResponseBodyAsString();
				break;
			} catch (HttpException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
					} 
					continue;
				}
				// 发生致命的异常，可能是协议不对或者返回的内容有问题
				e.printStackTrace();
				throw AppException.http(e);
			} catch (IOException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				// 发生网络异常
				e.printStackTrace();
				throw AppException.network(e);
			} finally {
				// 释放连接
				httpPost.releaseConnection();
			}
		}
		// Removes every control character, including newlines and tabs, before parsing. A body of
		// {"a":1} followed by a newline becomes {"a":1}.
		return bodyString.replaceAll("\\p{Cntrl}", "");
	}
	
	private static Result http_post(MibabyApplication app,String url,Map<String, Object> params,Map<String, File> files) throws Exception {
		// A null Result skips the expired-session check and is returned as is.
		Result result = Result.parse(_post_string(app, url, params, files));
		if ( result != null ) {
			String code = result.getCode();
			// code为10031表示需要重新登录
			if (MibabyApplication.UNLOGIN.equals(code)) {
				// 自动重新登录
	        	SharedPreferences prefer = app.getSharedPreferences(MibabyApplication.PREFERENCE_NAME, Context.MODE_PRIVATE);
	        	String uid = prefer.getString("uid", "");
	        	String pwd = prefer.getString("pwd", "");
	        	
	        	// Both stored values must be non-empty. The password is kept encoded in
	        	// preferences and is decoded with CRYPTO_KEY before it is sent.
	        	if (!StringUtils.isEmpty(uid) && !StringUtils.isEmpty(pwd)) {
	        		pwd = CryptoUtils.decode(MibabyApplication.CRYPTO_KEY, pwd);
	        		String einfo = GetEinfo.getEinfo(app);
	        		Map<String, Object> params_login = new HashMap<String, Object>();
	        		params_login.put("phone_no", uid);
	        		params_login.put("password", pwd);
	        		params_login.put("einfo", einfo);
	        		// Calls _post_string directly rather than login or http_post, so the login
	        		// response can never trigger another automatic login.
	        		result = Result.parse(_post_string(app, "https://api.service.example/user/login", params_login, null));
	        		if ( result != null && MibabyApplication.LOGIN_SUCCESS.equals(result.getCode()) ) {
	    				// On success the session is rebuilt from the login entity and the
	    				// credentials are saved again before the original request is replayed. The
	    				// replay also bypasses http_post, so a second expired-session code reaches
	    				// the caller rather than looping.
	    				UserInfo u = app.setUser((JSONObject)result.entity);
	    				app.saveUserPerferences(uid, pwd);
	    				app.saveSysData(u);
	    				
	    				result = Result.parse(_post_string(app, url, params, files));
	        		}
	        		else {
	    				// On failure the caller receives the failed login Result, not the original
	    				// response, and app.clear() runs after the toast is queued.
	    				Log.d("ApiClient http_post ", "无法自动登录，自动登录失败");
	    				toast(app, "无法自动登录，请重新登录");
	    				app.clear();
	        		}
	        	}
	        	else {
	        		// Without stored credentials the original expired-session Result is returned
	        		// to the caller.
	        		Log.d("ApiClient http_post ", "无法自动登录，无法获取保存的用户名和密码");
	        		toast(app, "无法自动登录，请重新登录");
	        		app.clear();
	        	}
			}
		}
		return result;
	}
	
	/** http_post runs on a worker thread; a toast needs the main one. */
	private static void toast(final Context context, final String text) {
		// Returns at once; the toast appears later, when the main thread runs the posted Runnable.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Fetches an image with a GET that sends no cookie or user agent and has no session handling.
	 * Any status other than 200 throws AppException.http with the code.
	 */
	public static Bitmap getNetBitmap( String url) throws AppException {
		Bitmap bitmap = null;
		for (int time = 0; time < RETRY_TIME; time++) {
			GetMethod httpGet = null;
			try {
				HttpClient httpClient = getHttpClient();
				
				httpGet = getHttpGet(url, null, null);
				
				int statusCode = httpClient.executeMethod(httpGet);
				if (statusCode != HttpStatus.SC_OK) {
					throw AppException.http(statusCode);
				}
				InputStream inStream = httpGet.getResponseBodyAsStream();
				// BitmapFactory returns null for data it cannot decode, so a 200 response can
				// still yield a null bitmap.
				bitmap = BitmapFactory.decodeStream(inStream);
				inStream.close();
				break;
			} catch (HttpException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				// 发生致命的异常，可能是协议不对或者返回的内容有问题
				e.printStackTrace();
				throw AppException.http(e);
			} catch (IOException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				// 发生网络异常
				e.printStackTrace();
				throw AppException.network(e);
			} finally {
				// 释放连接
				if (httpGet != null)
					httpGet.releaseConnection();
			}
		}
		return bitmap;
	}
	
	/**
	 * Streams a GET response into localPath and returns that File. The request carries no cookie
	 * or user agent, and a status other than 200 throws AppException.http.
	 */
	public static File download(String url, String localPath) throws Exception {
		File newFile = null;
		for (int time = 0; time < RETRY_TIME; time++) {
			GetMethod httpGet = null;
			try {
				HttpClient httpClient = getHttpClient();
				
				httpGet = getHttpGet(url, null, null);
				
				int statusCode = httpClient.executeMethod(httpGet);
				if (statusCode != HttpStatus.SC_OK) {
					throw AppException.http(statusCode);
				}
	
				InputStream inStream = httpGet.getResponseBodyAsStream();
				newFile = new File(localPath);
				// Creates any missing parent directories first, so a path in a new folder can be
				// written.
				newFile.getParentFile().mkdirs();
				FileOutputStream ofs = null;
				try {
					ofs = new FileOutputStream(newFile);
					byte[] buf = new byte[1024];
					int size;
					// Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
					while (-1 != (size = inStream.read(buf))) {
						ofs.write(buf, 0, size);
					}
				} finally {
					// Both streams are closed even when a read or write fails, which can leave a
					// partial file at localPath.
					if (inStream != null) {
						inStream.close();
					}
					if (ofs != null) {
						ofs.close();
					}
				}
				break;
			} catch (HttpException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				// 发生致命的异常，可能是协议不对或者返回的内容有问题
				e.printStackTrace();
				throw AppException.http(e);
			} catch (IOException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				// 发生网络异常
				e.printStackTrace();
				throw AppException.network(e);
			} finally {
				// 释放连接
				if (httpGet != null)
					httpGet.releaseConnection();
			}
		}
		return newFile;
	}
	
	public static Result updateApp(MibabyApplication app) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", "0");
		return http_post(app, "https://api.service.example/version/getBureau", params, null);
	}
	
	/**
	 * Any non-AppException, such as the FileNotFoundException path or a parse error, is rewrapped
	 * as AppException.network. Callers therefore see only AppException.
	 */
	public static Result login(MibabyApplication app,String uid,String password, String einfo) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_no", uid);
		params.put("password", password);
		params.put("einfo", einfo);
		try {
			return http_post(app, "https://api.service.example/user/login", params, null);
		}
		catch(Exception e) {
			if (e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}
	
	/**
	 * Differs from login only in sending the id as user_no and in posting to the bureau login
	 * endpoint; errors are rewrapped the same way.
	 */
	public static Result bureauLogin(MibabyApplication app,String uid,String password, String einfo) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_no", uid);
		params.put("password", password);
		params.put("einfo", einfo);
		try {
			return http_post(app, "https://api.service.example/bureau/login", params, null);
		}
		catch(Exception e) {
			if (e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}
	
	public static Result getArea(MibabyApplication app, String areaId) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("area_id", areaId);
		return http_post(app, "https://api.service.example/area/get", params, null);
	}
	
	public static Result getClassUsersByGroupId(MibabyApplication app, String groupId) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("group_id", groupId);
		return http_post(app, "https://api.service.example//class/getClassUserList", params, null);
	}

	public static Result getChatGroupUsers(MibabyApplication app, String groupId) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("group_id", groupId);
		return http_post(app, "https://api.service.example//chat/getChatGroupUsers", params, null);
	}
	
	public static Result getBureauCharUserList(MibabyApplication app, String bureau_Id) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("bureau_id", bureau_Id);
		return http_post(app, "https://api.service.example/bureau/getChatList", params, null);
	}

	/**
	 * The k/v pair names the profile field to change and its new value. updatePassword uses the
	 * same endpoint with k set to "password".
	 */
	public static Result updateUserName(MibabyApplication app,String userName) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sid", app.getSid());
		params.put("k", "name");
		params.put("v", userName);
		return http_post(app, "https://api.service.example/user/put", params, null);
	}
	
	public static Result updatePassword(MibabyApplication app, String pwd) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sid", app.getSid());
		params.put("k", "password");
		params.put("v", pwd);
		return http_post(app, "https://api.service.example/user/put", params, null);
	}
	
	public static Result updateUserPortrait(MibabyApplication app,String path) throws Exception {
		Map<String, File> files = new HashMap<String, File>();
		// The image is sent as the single file part "portrait". A missing path fails in
		// _post_string before any request goes out.
		files.put("portrait", new File(path));
		return http_post(app, "https://api.service.example/user/upload", null, files);
	}
	
	public static Result logout(MibabyApplication app, String sid) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		return http_post(app, "https://api.service.example/user/logout", params, null);
	}
	
	public static Result getMessages(MibabyApplication app, int page) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// The page number is boxed into the map and becomes its decimal string in the multipart
		// body.
		params.put("page", page);
		return http_post(app, "https://api.service.example/message/get", params, null);
	}
	
	public static Result registerUser(MibabyApplication app, String phone, String password, String verifyCode, String nick) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_no", phone);
		params.put("password", password);
		params.put("verify_code", verifyCode);
		params.put("nick", nick);
		
		String einfo = GetEinfo.getEinfo(app);
		params.put("einfo", einfo);
		
		return http_post(app, "https://api.service.example/user/register", params, null);
	}
	
	public static Result sendVerifyCode(MibabyApplication app, String phone) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_no", phone);
		return http_post(app, "https://api.service.example/user/verify", params, null);
	}
	
	public static Result resetPWDSendVerifyCode(MibabyApplication app, String phone) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_no", phone);
		// The extra resetpwd flag is the only difference from sendVerifyCode; both post the phone
		// to the same verify endpoint.
		params.put("resetpwd", "1");
		return http_post(app, "https://api.service.example/user/verify", params, null);
	}
	
	public static Result clearUser(MibabyApplication app, String name, String password) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("password", password);
		params.put("name", name);
		return http_post(app, "https://api.service.example/user/resetUser", params, null);
	}

	public static Result getUnreadNumber(MibabyApplication app, String classid) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("class_id", classid);
		return http_post(app, "https://api.service.example/class/getClassUnReadNum", params, null);
	}
	
	public static Result reinviteUser(MibabyApplication app, String phone_no, String child_id) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_no", phone_no);
		params.put("child_id", child_id);
		return http_post(app, "https://api.service.example/user/resendInvite", params, null);
	}
	
	public static Result isPhoneRegist(MibabyApplication app, String phone_no) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_no", phone_no);
		return http_post(app, "https://api.service.example/user/isExistUser", params, null);
	}
	
	public static Result getDizigui(MibabyApplication app) throws Exception {
		return http_post(app, "https://api.service.example//Discover/getDizi", null, null);
	}

    /**
     * Holds one set of request arguments (application, url, params, files) plus a second "backup"
     * set. setParamsBackup copies the current set into the backup set.
     */
    public static class ParamsInfo {
        /**
         * The current fields start as an empty url and empty maps, so they are never null unless a
         * setter passes null.
         */
        MibabyApplication appContext = null;
        String url = "";
        Map<String, Object> params = new HashMap<String, Object>();
        Map<String, File> files = new HashMap<String, File>();

        /**
         * The backup fields stay null until setParamsBackup or their setters run, so a fresh
         * instance reports isParamsNUll as true.
         */
        MibabyApplication appContext_backup;
        String url_backup ;
        Map<String, Object> params_backup ;
        Map<String, File> files_backup ;

        public ParamsInfo() {

        }

        public boolean isParamsNUll() {
            // Returns true when the backup application, url or params is null. files_backup is not
            // checked, so a null files backup still counts as set.
            if (this.appContext_backup == null || this.url_backup == null || this.params_backup == null)
                return true;
            return false;
        }
        public void setParams(MibabyApplication appContext_, String url_, Map<String, Object> params_, Map<String, File> files_) {
            this.appContext = appContext_;
            this.url = url_;
            this.params = params_;
            this.files = files_;
        }

        public void setParamsBackup() {
            // Copies references, not contents. A map later changed through params or files also
            // changes in the backup, because both fields point to the same object.
            this.appContext_backup = appContext;
            this.url_backup = url;
            this.params_backup= params;
            this.files_backup = files;
        }

        public MibabyApplication getAppContext() {
            return appContext;
        }

        public void setAppContext(MibabyApplication appContext) {
            this.appContext = appContext;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Map<String, Object> getParams() {
            return params;
        }

        public void setParams(Map<String, Object> params) {
            this.params = params;
        }

        public Map<String, File> getFiles() {
            return files;
        }

        public void setFiles(Map<String, File> files) {
            this.files = files;
        }

        public MibabyApplication getAppContext_backup() {
            return appContext_backup;
        }

        public void setAppContext_backup(MibabyApplication appContext_backup) {
            this.appContext_backup = appContext_backup;
        }

        public String getUrl_backup() {
            return url_backup;
        }

        public void setUrl_backup(String url_backup) {
            this.url_backup = url_backup;
        }

        public Map<String, Object> getParams_backup() {
            return params_backup;
        }

        public void setParams_backup(Map<String, Object> params_backup) {
            this.params_backup = params_backup;
        }

        public Map<String, File> getFiles_backup() {
            return files_backup;
        }

        public void setFiles_backup(Map<String, File> files_backup) {
            this.files_backup = files_backup;
        }
    }
    /**
     * One shared static instance, so every caller in the process reads and writes the same
     * ParamsInfo.
     */
    static ParamsInfo mParamsInfo = new ParamsInfo();

	public static Result validatePhone(MibabyApplication app, String phone) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone", phone);
		return http_post(app, "https://api.service.example/user/validatePhone", params, null);
	}	
	
	public static Result validateCaptcha(MibabyApplication app, String phone, String verifyCode) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone", phone);
		params.put("code", verifyCode);
		
		return http_post(app, "https://api.service.example/user/validateCaptcha", params, null);
	}
	
	public static Result resetPwd(MibabyApplication app, String phone, String verifyCode, String pwd) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_no", phone);
		params.put("verify_code", verifyCode);
		params.put("password", pwd);		
		
		return http_post(app, "https://api.service.example/user/find_reset_pwd", params, null);
	}
	
	public static Result getImportantMsg(MibabyApplication app,Integer page) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();		
		params.put("page", page);
		return http_post(app, "https://api.service.example/message/getImportantMsg", params, null);
	}
	
	public static Result applyRevoke(MibabyApplication app,String child_id) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();		
		params.put("child_id", child_id);
		return http_post(app, "https://api.service.example/apply/revoke", params, null);
	}
	
	public static Result noticeGetReply(MibabyApplication app,String notice_id, int page) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("notice_id", notice_id);
		params.put("page", page);
		return http_post(app, "https://api.service.example/notice/getReply", params, null);
	}
	
	public static Result getUserInfo(MibabyApplication app, String user_no) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_no", user_no);
		return http_post(app, "https://api.service.example/user/getUserInfo", params, null);	
	}
	
	public static Result growthGetReply(MibabyApplication app,String growthId, int page) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("growth_id", growthId);
		params.put("page", page);
		return http_post(app, "https://api.service.example/growth/getReply", params, null);
	}	
	
	/// 局方政策通知
	/**
	 * 获取局方政策通知
	 */
	public static Result getPolicyNotice(MibabyApplication app, int page) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// The bureau id comes from the application, not from an argument, so the list always
		// belongs to the logged-in bureau.
		params.put("bureau_id", app.getBureauId());
		params.put("page", page);
		return http_post(app, "https://api.service.example/policyNotice/get", params, null);
	}
	
	/**
	 * 获取局方政策通知详情
	 */
	public static Result getPolicyNoticeDetail(MibabyApplication app, String noticeId, String schoolId) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("notice_id", noticeId);
		return http_post(app, "https://api.service.example/policyNotice/getDetail", params, null);
	}
		
	/**
	 * 政策通知评论列表
	 */
	public static Result getPolicyReply(MibabyApplication app, String noticeId, String schoolId, int page) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// Sends the notice, the school and the page number, so the replies are listed per school
		// within the notice.
		params.put("notice_id", noticeId);
		params.put("school_id", schoolId);
		params.put("page", page);
		return http_post(app, "https://api.service.example/PolicyNotice/getReply", params, null);
	}
	
	public static Result replyPolicy(MibabyApplication app, PolicyNotice.PolicyNoticeComment policyNoticeComment) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// The notice id is read through the comment's parent notice, and user_id_reply is taken
		// from getReplyerId.
		params.put("notice_id", policyNoticeComment.getPolicNotice().getNoticeId());
		params.put("content", policyNoticeComment.getReplyContent());
		params.put("user_id_reply", policyNoticeComment.getReplyerId());
		
		return http_post(app, "https://api.service.example/PolicyNotice/reply", params, null);
	} 	

	public static Result deletePolicyReply(MibabyApplication app, PolicyNotice.PolicyNoticeComment policyNoticeComment) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// Identifies the reply by its notice id and reply id together.
		params.put("notice_id", policyNoticeComment.getPolicNotice().getNoticeId());
		params.put("reply_id", policyNoticeComment.getReplyId());		
		return http_post(app, "https://api.service.example/PolicyNotice/deleteReply", params, null);
	} 
	
	/**
	 * 聊天列表
	 */
	public static Result getChatList(MibabyApplication app, String bureau_id) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// Posts to the same endpoint with the same single parameter as getBureauCharUserList.
		params.put("bureau_id", bureau_id);
		return http_post(app, "https://api.service.example/bureau/getChatList", params, null);
	}
	
	/**
	 * 获取学校列表
	 */
	public static Result getSchooList(MibabyApplication app, String bureau_id) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("bureau_id", bureau_id);
		return http_post(app, "https://api.service.example/policyNotice/listSchool", params, null);		
	}
	
	/**
	 * 发布政策通知
	 */
	public static Result postPolicy(MibabyApplication app, PolicyNotice policyNotice, List<School> chooseSchools) throws Exception {			
		Map<String, Object> params = new HashMap<String, Object>();
		// For example, two images and one audio give images ["image1","image2"], audios
		// [{"name":"audio1","length":...}] and file parts image1, image2 and audio1. With title,
		// content, type and schools that makes 6 string parts, 3 file parts, plus sid when logged
		// in.
		params.put("title", policyNotice.getTitle());
		params.put("content", policyNotice.getContent());
		params.put("type", policyNotice.getType());		
		
		// The school ids come from policyNotice.getSchoolList(), in list order, as a JSON array
		// string.
		JSONArray json = new JSONArray();
		for(int i=0;i<policyNotice.getSchoolList().size();i++){			
			json.put(i, policyNotice.getSchoolList().get(i).getmId());
		}
		params.put("schools", json.toString());
		JSONArray fileJson = new JSONArray();
		// Names run from 1, so index i-1 of the array holds "imagei". These names match the file
		// part keys built below, which ties each listed image to its upload.
		for (int i = 1; i <= policyNotice.mImgs.size(); i++) {
			fileJson.put(i - 1, "image" + i);
		}
		params.put("images", fileJson.toString());
		// 上传前先压缩图片
		Map<String, File> files = new HashMap<String, File>();
		for (int i = 1; i <= policyNotice.mImgs.size(); i++) {
			// Each image is scaled by ImageUtils before upload, and the scaled copy's path, not
			// the original, is what gets sent.
			final File file = new File(policyNotice.mImgs.get(i - 1).getLocalPath());
			final String zfilePath = ImageUtils.getScaledImage(app,
					file.getAbsolutePath());
			final File zFile = new File(zfilePath);
			files.put("image" + i, zFile);
		}
		
		JSONArray radioJson = new JSONArray();
		for (int i = 1; i <= policyNotice.getmAudios().size(); i++) {
			AudioInfo audio = policyNotice.getmAudios().get(i - 1);
			// Each entry pairs the file part name "audioN" with that audio's length, so the length
			// can be matched to the uploaded file.
			JSONObject json_audio = new JSONObject();
			json_audio.put("name", "audio" + i);
			json_audio.put("length", audio.getLength());
			radioJson.put(i - 1, json_audio);
		}
		params.put("audios", radioJson.toString());
		for (int i = 1; i <= policyNotice.getmAudios().size(); i++) {
			// Audio files are sent without scaling, under the same "audioN" keys listed in the
			// audios JSON.
			files.put("audio" + i, new File(policyNotice.getmAudios().get(i - 1).getFile()));
		}
		
		return http_post(app, "https://api.service.example/policyNotice/post", params, files);		
	}
	
	/**
	 * 查看政策通知回执情况
	 */
	public static Result getNoticeStat(MibabyApplication app, String notice_id) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// Sends only the notice id; the server's receipt statistics for that notice come back as
		// the Result.
		params.put("notice_id", notice_id);
		return http_post(app, "https://api.service.example/policyNotice/getStat", params, null);
	}
}
