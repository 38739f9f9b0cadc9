/*
 * Checks small utility rules. CryptoUtils.decode returns null for a wrong key or for text it did
 * not produce, and StringUtils turns dates into relative labels. KeyboardUtils leaves the soft
 * keyboard hidden after opening and then closing it. An empty FriendInfo name gives an empty
 * header, and Syllabus.parse reads schedule dates.
 */
package com.elneto.mibaby.bureau.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.activity.MiLoginActivity;
import com.elneto.mibaby.bureau.bean.FriendInfo;
import com.elneto.mibaby.bureau.bean.Syllabus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class CoreRulesTest {

	@Test
	public void cryptoNeedsTheKey() {
		String sealed = CryptoUtils.encode("k1", "pass word 密码");
		assertNull(CryptoUtils.decode("k2", sealed));
		assertNull(CryptoUtils.decode("k1", "not a sealed text"));
	}

	/** Under an hour the age is told before the day is looked at; the older ones are at noon of earlier days. */
	@Test
	public void timesByAge() {
		// Dates are built backwards from now: yesterday at 12:05, the day before at 12:05, then
		// two years before that on March 4.
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		c.add(Calendar.DAY_OF_YEAR, -1);
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 5);
		Date yesterday = c.getTime();
		c.add(Calendar.DAY_OF_YEAR, -1);
		Date dayBefore = c.getTime();
		c.add(Calendar.YEAR, -2);
		c.set(Calendar.MONTH, Calendar.MARCH);
		c.set(Calendar.DAY_OF_MONTH, 4);

		// Twenty seconds back reads as just now, and five minutes one second back reads as five
		// minutes ago.
		assertEquals("刚刚", StringUtils.friendly_time3(new Date(now - 20000)));
		assertEquals("5分钟前", StringUtils.friendly_time3(new Date(now - 5 * 60000 - 1000)));
		assertEquals("昨天 12:05", StringUtils.friendly_time3(yesterday));
		assertEquals("前天 12:05", StringUtils.friendly_time3(dayBefore));
		assertEquals("昨天 12:05", StringUtils.classNoticeTime(yesterday));
		// Older dates come from classNoticeTime as year-MM-dd, and null gives an empty string.
		assertEquals(c.get(Calendar.YEAR) + "-03-04", StringUtils.classNoticeTime(c.getTime()));
		assertEquals("", StringUtils.classNoticeTime(null));
	}

	@Test
	public void closingTheKeyboardLeavesItClosed() {
		MiLoginActivity a = Robolectric.setupActivity(MiLoginActivity.class);
		View field = a.findViewById(R.id.mi_login_name);
		// Focus is placed on the field the keyboard is opened for before both calls.
		shadowOf(a).setCurrentFocus(field);
		KeyboardUtils k = new KeyboardUtils();
		k.openTheIme(a, field);
		k.closeTheIme(a, field);
		assertFalse(shadowOf((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
	}

	@Test
	public void nameHeaderAndScheduleDate() throws Exception {
		FriendInfo nameless = new FriendInfo();
		nameless.setName("");
		assertEquals("", nameless.getHeader());
		Syllabus s = Syllabus.parse(new JSONObject("{\"schedule\":[{\"num\":1,\"time\":\"2015-03-02\"}]}"));
		// The parsed date equals midnight of that day in the default time zone, as
		// SimpleDateFormat gives it.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2015-03-02"), s.getDetail(1).date);
	}
}
