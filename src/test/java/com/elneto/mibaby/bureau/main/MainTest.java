/*
 * Checks the main TabActivity: the NOTICE tab is selected first, tapping tab items switches tabs,
 * and back must be pressed twice to leave. The first press only shows a toast. The second is
 * expected to finish the PolicyNoticeList started earlier as well.
 */
package com.elneto.mibaby.bureau.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.TestSignIn;
import com.elneto.mibaby.bureau.activity.Main;
import com.elneto.mibaby.bureau.activity.PolicyNoticeList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class MainTest {

	@Test
	public void tabsSwitchAndBackTwiceLeaves() throws Exception {
		TestSignIn.signIn();
		// Built before Main so there is another live activity whose finishing the second press can
		// be checked on.
		PolicyNoticeList notices = Robolectric.setupActivity(PolicyNoticeList.class);
		Main main = Robolectric.setupActivity(Main.class);
		assertEquals("NOTICE", main.getTabHost().getCurrentTabTag());
		main.findViewById(R.id.tab_item_me).performClick();
		assertEquals("ME", main.getTabHost().getCurrentTabTag());
		main.findViewById(R.id.tab_item_message).performClick();
		assertEquals("MESSAGE", main.getTabHost().getCurrentTabTag());

		// Only key down is sent, so the test depends on Main acting on the down event.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(notices.isFinishing());
		// No looper time passes between the two presses, so the second falls within whatever
		// interval Main allows.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(notices.isFinishing());
	}
}
