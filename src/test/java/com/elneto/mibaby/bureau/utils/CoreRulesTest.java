package com.elneto.mibaby.bureau.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elneto.mibaby.bureau.AppTestRunner;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;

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

		assertEquals("刚刚", StringUtils.friendly_time3(new Date(now - 20000)));
		assertEquals("5分钟前", StringUtils.friendly_time3(new Date(now - 5 * 60000 - 1000)));
		assertEquals("昨天 12:05", StringUtils.friendly_time3(yesterday));
		assertEquals("前天 12:05", StringUtils.friendly_time3(dayBefore));
		assertEquals("昨天 12:05", StringUtils.classNoticeTime(yesterday));
		assertEquals(c.get(Calendar.YEAR) + "-03-04", StringUtils.classNoticeTime(c.getTime()));
		assertEquals("", StringUtils.classNoticeTime(null));
	}
}
