package com.elneto.mibaby.bureau.notices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.TestSignIn;
import com.elneto.mibaby.bureau.activity.PolicyNoticeList;
import com.elneto.mibaby.bureau.chatui.video.util.ImageCache;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(AppTestRunner.class)
public class AudioAdapterTest {

	static int icon(View frame) {
		return shadowOf(((ImageView) frame.findViewById(R.id.comm_btn)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void clipIsDownloadedOnceAndPlayedWithCountdown() throws Exception {
		TestSignIn.signIn();
		File clip = new File(MibabyApplication.AUDIO_DIR, ImageCache.hashKeyForDisk("http://api.service.example/files/notice1.amr"));
		clip.delete();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0)); // outlasts the test: waitFor moves the player's clock, the countdown ticks in real time
		ActivityController<PolicyNoticeList> c = Robolectric.buildActivity(PolicyNoticeList.class).setup();
		ListView lv = ((PullToRefreshListView) c.get().findViewById(R.id.pull2refresh_policy_notice)).getRefreshableView();
		TestSignIn.waitFor(() -> lv.getChildCount() > 0);
		GridView audios = lv.getChildAt(0).findViewById(R.id.gvRadios);
		View frame = audios.getChildAt(0).findViewById(R.id.frame);
		TextView label = frame.findViewById(R.id.time_txt);
		assertEquals("00:03", label.getText().toString());

		frame.performClick();
		TestSignIn.waitFor(() -> icon(frame) == R.drawable.audio_end);
		assertEquals("#!AMR\n", new String(Files.readAllBytes(clip.toPath()), "ISO-8859-1").substring(0, 6));
		TestSignIn.waitFor(() -> label.getText().toString().equals("00:02"));

		frame.performClick();
		assertEquals(R.drawable.audio_start, icon(frame));
		assertEquals("00:03", label.getText().toString());

		// played again from the cache, not downloaded again
		Files.write(clip.toPath(), new byte[] { 1, 2, 3 });
		frame.performClick();
		TestSignIn.waitFor(() -> icon(frame) == R.drawable.audio_end);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(clip.toPath()));

		c.pause().stop();
		assertEquals(R.drawable.audio_start, icon(frame));
	}
}
