/*
 * Tests the audio clip cells used in notice rows. The first tap downloads a clip into the audio
 * cache and plays it with a countdown label; a second tap stops it. Later taps replay from the
 * cache, pausing stops playback, and an unplayable cached file is dropped. Cache files are named
 * by ImageCache.hashKeyForDisk of the clip URL under AUDIO_DIR, and cache() rebuilds that name so
 * tests can delete, inspect or preload a file. ShadowMediaPlayer needs media info registered for a
 * path before a player opens it. The adapter's player is a static field, so the second test checks
 * that starting one clip ends the other, and calls AudioAdapter.onPause at the end.
 */
package com.elneto.mibaby.bureau.notices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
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
import com.elneto.mibaby.bureau.adapter.AudioAdapter;
import com.elneto.mibaby.bureau.bean.AudioInfo;
import com.elneto.mibaby.bureau.chatui.video.util.ImageCache;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class AudioAdapterTest {

	static int icon(View frame) {
		// Identifies the play button's image by the resource it was created from; the tests treat
		// audio_end as playing and audio_start as stopped.
		return shadowOf(((ImageView) frame.findViewById(R.id.comm_btn)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void clipIsDownloadedOnceAndPlayedWithCountdown() throws Exception {
		TestSignIn.signIn();
		// Deleted first, so the first tap has to download the clip.
		File clip = new File(MibabyApplication.AUDIO_DIR, ImageCache.hashKeyForDisk("https://api.service.example/files/notice1.amr"));
		clip.delete();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0)); // outlasts the test: waitFor moves the player's clock, the countdown ticks in real time
		ActivityController<PolicyNoticeList> c = Robolectric.buildActivity(PolicyNoticeList.class).setup();
		ListView lv = ((PullToRefreshListView) c.get().findViewById(R.id.pull2refresh_policy_notice)).getRefreshableView();
		TestSignIn.waitFor(() -> lv.getChildCount() > 0);
		GridView audios = lv.getChildAt(0).findViewById(R.id.gvRadios);
		View frame = audios.getChildAt(0).findViewById(R.id.frame);
		TextView label = frame.findViewById(R.id.time_txt);
		// Before playing, the label shows the clip's full length of 3 seconds as 00:03.
		assertEquals("00:03", label.getText().toString());

		frame.performClick();
		TestSignIn.waitFor(() -> icon(frame) == R.drawable.audio_end);
		// The downloaded file starts with the AMR header, so it is the clip and not an error
		// answer.
		assertEquals("#!AMR\n", new String(Files.readAllBytes(clip.toPath()), "ISO-8859-1").substring(0, 6));
		// The countdown goes from 00:03 to 00:02 after about a second of real time.
		TestSignIn.waitFor(() -> label.getText().toString().equals("00:02"));

		// A second tap stops playback and resets the label to the full length.
		frame.performClick();
		assertEquals(R.drawable.audio_start, icon(frame));
		assertEquals("00:03", label.getText().toString());

		// played again from the cache, not downloaded again
		Files.write(clip.toPath(), new byte[] { 1, 2, 3 });
		// The cached file now holds three arbitrary bytes; finding them unchanged after the tap
		// shows that nothing was downloaded again.
		frame.performClick();
		TestSignIn.waitFor(() -> icon(frame) == R.drawable.audio_end);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(clip.toPath()));

		// Pausing and stopping the screen stops the shared player, and the icon returns to
		// audio_start.
		c.pause().stop();
		assertEquals(R.drawable.audio_start, icon(frame));

		// a cached clip that can't be played is told, and dropped so that the next tap downloads it
		ShadowMediaPlayer.addException(DataSource.toDataSource(clip.getAbsolutePath()), new IOException("unreadable"));
		// The player shadow now throws when it opens this path, so this tap goes down the failure
		// path.
		frame.performClick();
		assertEquals("播放失败", ShadowToast.getTextOfLatestToast());
		assertFalse(clip.exists());
	}

	static final String FILES = "https://api.service.example/files/";

	static File cache(String file) {
		return new File(MibabyApplication.AUDIO_DIR, ImageCache.hashKeyForDisk(FILES + file));
	}

	static void waitForDownloads() throws InterruptedException {
		// Downloads run on threads whose class name ends in AudioAdapter$DownLoadTask. Once none
		// of these threads is alive, every download that was started has finished.
		TestSignIn.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("AudioAdapter$DownLoadTask")));
	}

	@Test
	public void rowsDownloadAndPlayTheirOwnClipsOneAtATime() throws Exception {
		TestSignIn.signIn();
		ArrayList<AudioInfo> clips = new ArrayList<AudioInfo>();
		// Every clip is 3 seconds long, has its cache file deleted and gets media info registered.
		// Only cached.amr is then written with an AMR header, so it plays without a download.
		for (String f : new String[] { "none.amr", "notice1.amr", "cached.amr" }) {
			AudioInfo a = new AudioInfo();
			a.setFile(FILES + f);
			a.setLength(3);
			clips.add(a);
			cache(f).delete();
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache(f).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		cache("cached.amr").getParentFile().mkdirs();
		Files.write(cache("cached.amr").toPath(), "#!AMR\n".getBytes());
		// A plain Activity hosts the adapter, so the adapter is tested without the notice list.
		Activity screen = Robolectric.setupActivity(Activity.class);
		AudioAdapter adapter = new AudioAdapter(screen, clips);
		GridView grid = new GridView(screen);
		// row is kept so it can be passed back as the recycled view for another position.
		View row = adapter.getView(0, null, grid), frame = row.findViewById(R.id.frame);

		// the server has no none.amr: its error answer is not kept as the clip
		frame.performClick();
		waitForDownloads();
		assertFalse(cache("none.amr").exists());
		assertEquals(R.drawable.audio_start, icon(frame));

		// the row, recycled for notice1.amr, fetches that clip; the cached one plays meanwhile and is stopped when it comes
		adapter.getView(1, row, grid);
		frame.performClick();
		adapter.getView(2, null, grid).findViewById(R.id.frame).performClick();
		// The static player is read right after the cached clip starts, so that same object can be
		// checked once notice1.amr has downloaded and started.
		MediaPlayer cached = ReflectionHelpers.getStaticField(AudioAdapter.class, "mediaPlayer");
		waitForDownloads();
		assertEquals("#!AMR\n", new String(Files.readAllBytes(cache("notice1.amr").toPath()), "ISO-8859-1").substring(0, 6));
		// END means the cached clip's player was released when the downloaded clip began.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(cached).getState());
		// Releases the shared static player so it does not carry over into other tests.
		AudioAdapter.onPause();
	}
}
