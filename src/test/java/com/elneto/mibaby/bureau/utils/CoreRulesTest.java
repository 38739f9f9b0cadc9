package com.elneto.mibaby.bureau.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.api.Result;
import com.elneto.mibaby.bureau.bean.UserInfo;
import com.elneto.mibaby.bureau.bean.Users;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class CoreRulesTest {

	@Test
	public void cryptoRoundTripNeedsTheKey() {
		String sealed = CryptoUtils.encode("k1", "pass word 密码");
		assertNotEquals("pass word 密码", sealed);
		assertEquals("pass word 密码", CryptoUtils.decode("k1", sealed));
		assertNull(CryptoUtils.decode("k2", sealed));
		assertNull(CryptoUtils.decode("k1", "not a sealed text"));
	}

	@Test
	public void resultKeepsCodeMessageAndData() throws Exception {
		Result r = Result.parse("{\"code\":\"10018\",\"message\":\"ok\",\"data\":{\"sid\":\"s\"}}");
		assertEquals("10018", r.getCode());
		assertEquals("ok", r.getMessage());
		assertTrue(r.entity instanceof JSONObject);
		assertTrue(Result.parse("{\"code\":14000,\"data\":[1]}").entity instanceof JSONArray);
		assertEquals("14000", Result.parse("{\"code\":14000,\"data\":[]}").getCode());
		assertEquals("", Result.parse("{\"code\":\"20004\",\"data\":\"\"}").entity);
		assertNull(Result.parse("{\"code\":\"1\",\"data\":null}").entity);
	}

	@Test
	public void signInAnswerSetsSessionAndUser() throws Exception {
		MibabyApplication app = (MibabyApplication) RuntimeEnvironment.getApplication();
		UserInfo u = UserInfo.parse(app, new JSONObject("{\"sid\":\"abc\",\"phone\":\"13800000000\",\"user_id\":\"7\","
				+ "\"utype\":\"30\",\"portrait\":\"http://x/p.jpg\",\"bureau\":{\"bureau_id\":\"b1\"}}"));
		assertEquals("abc", app.getSid());
		assertTrue(u.valid());
		assertEquals("http://x/p.jpg", u.getPortrait().getThumbUrl());
		assertEquals("b1", u.getBureau().getBureauId());
		u.clear();
		assertTrue(!u.valid());
	}

	@Test
	public void contactHeaderIsTheInitial() throws Exception {
		assertEquals("Z", Users.parse(new JSONObject("{\"name\":\"张三\"}")).getHeader());
		assertEquals("L", Users.parse(new JSONObject("{\"name\":\"li\"}")).getHeader());
		assertEquals("#", Users.parse(new JSONObject("{\"name\":\"9号\"}")).getHeader());
	}

	@Test
	public void timesByAge() {
		long now = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -1);
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 5);
		Date yesterday = c.getTime();
		c.add(Calendar.DAY_OF_YEAR, -1);
		Date dayBefore = c.getTime();
		c.add(Calendar.YEAR, -2);
		c.set(Calendar.MONTH, Calendar.MARCH);
		c.set(Calendar.DAY_OF_MONTH, 4);
		Date old = c.getTime();

		assertEquals("刚刚", StringUtils.friendly_time3(new Date(now - 20000)));
		assertEquals("5分钟前", StringUtils.friendly_time3(new Date(now - 5 * 60000 - 1000)));
		assertEquals("昨天 12:05", StringUtils.friendly_time3(yesterday));
		assertEquals("前天 12:05", StringUtils.friendly_time3(dayBefore));
		assertEquals("昨天 12:05", StringUtils.classNoticeTime(yesterday));
		assertEquals((c.get(Calendar.YEAR)) + "-03-04", StringUtils.classNoticeTime(old));
		assertEquals("", StringUtils.classNoticeTime(null));
	}
}
