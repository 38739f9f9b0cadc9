/*
 * Lists audio clips as grid rows that show each clip's length, and plays a clip when its row is
 * tapped. On a tap while nothing is playing, the adapter looks for the clip in a disk cache file
 * named from a hash of its URL. A cached file plays at once. Otherwise a DownLoadTask thread
 * fetches it and posts the file to mHandler, which calls playVoice on the handler's thread. The
 * player, the tapped row's button and time view, the clip length, the countdown timer and the
 * playing flag are static, so one clip plays across all instances and the static onPause can stop
 * it without an adapter.
 */
package com.elneto.mibaby.bureau.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.api.ApiClient;
import com.elneto.mibaby.bureau.bean.AudioInfo;
import com.elneto.mibaby.bureau.chatui.video.util.ImageCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class AudioAdapter extends BaseAdapter {

	/**
	 * Message codes for mHandler: one for progress during a download, one for the end of a
	 * download attempt.
	 */
	private static final int UPDATE_PROGRESS_BAR = 1001;
	private static final int DOWNLOAD_FINALLY = 1002;

	Context mContext;
	ArrayList<AudioInfo> mAudios;

	private static MediaPlayer mediaPlayer;
	
	private static ImageView commBtn;
	private static boolean isPlaying;
	private static TextView timeView;
	/**
	 * Length in seconds of the clip being played. The countdown works on its own copy, so this
	 * value stays at the full length and is used to restore the time text when playback stops.
	 */
	private static int time;
	private static Timer timer ;

	public AudioAdapter(Context context, ArrayList<AudioInfo> audios) {
		mContext = context;
		mAudios = audios;
	}
	
	/**
	 * Static, so a screen can stop playback without the adapter. It puts back the playing row's
	 * full length and start icon but, unlike stopPlayVoice, does not redraw the list.
	 */
	public static void onPause(){
		if(isPlaying){
			if(mediaPlayer != null){
				mediaPlayer.stop();
				mediaPlayer.release();
				timer.cancel();
				int mm = time / 60;
				int ss = time % 60;
				String timeStr = (mm < 10 ? "0"+mm : mm+"") + ":" + (ss<10 ? "0"+ss : ss+"");
				timeView.setText(timeStr);
				commBtn.setImageResource(R.drawable.audio_start);
			}
			isPlaying = false;
		}
	}
	
	@Override
	public int getCount() {
		return mAudios.size();
	}

	/**
	 * Replaces the list without notifying the view; call notifyDataSetChanged for the rows to
	 * redraw.
	 */
	public void setRadios(ArrayList<AudioInfo> radios) {
		mAudios = radios;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * One holder is tagged on both the row root and its clickable frame, so the pos that getView
	 * writes through the root's tag is the one the click listener reads from the frame.
	 */
	class Holder{
		View v;
		int pos;
		TextView timeTxt;
		ProgressBar progressBar;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Holder h;

		if (convertView == null) {
			View item_audio = LayoutInflater.from(mContext).inflate(R.layout.grid_item_audio, null);
			View view = item_audio.findViewById(R.id.frame);
			final ProgressBar progressBar = (ProgressBar) item_audio.findViewById(R.id.progressBar);
			progressBar.setMax(100);
			TextView timeTxt = (TextView) item_audio.findViewById(R.id.time_txt);
			h = new Holder();
			h.progressBar = progressBar;
			h.timeTxt = timeTxt;
			view.setTag(h);
			
			// The listener is attached once per inflated row. Since rows are recycled, it finds
			// the clip through h.pos rather than through the position captured here.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap while any clip plays only stops it, even on another row; a second tap
					// is needed to start this row's clip.
					if(AudioAdapter.isPlaying){
						stopPlayVoice();
					}else{
						Holder h = (Holder) v.getTag();
						timeView = (TextView) v.findViewById(R.id.time_txt);
						time = AudioAdapter.this.mAudios.get(h.pos).getLength();
						commBtn = (ImageView) v.findViewById(R.id.comm_btn);
						final String url = AudioAdapter.this.mAudios.get(h.pos).getFile();
						final String fileName = ImageCache.hashKeyForDisk(url);
						final File localFile = new File(MibabyApplication.AUDIO_DIR, fileName);
						if(localFile.exists()){
							playVoice(localFile.getAbsolutePath());
						}else{
							progressBar.setVisibility(View.GONE);
							// The download runs on its own thread, and mHandler later calls
							// playVoice with the saved file.
							DownLoadTask mDownLoadTask = new DownLoadTask(mAudios.get(h.pos),localFile.getAbsolutePath());
							mDownLoadTask.start();
						}
					}
				}
			});
			h.v = view;
			item_audio.setTag(h);
			convertView = item_audio;
		} else {
			h = (Holder) convertView.getTag();
		}
		
		// pos is refreshed on every bind so a recycled row's listener plays the clip now shown.
		h.pos = position;
		AudioInfo audio = mAudios.get(position);
		// Lengths are seconds shown as mm:ss, e.g. 125 gives 2 and 5, so "02:05". A length of zero
		// or less hides the text.
		if(audio.getLength() > 0){
			h.timeTxt.setVisibility(View.VISIBLE);
			int length = audio.getLength();
			int mm = length / 60;
			int ss = length % 60;
			String timeStr = (mm < 10 ? "0"+mm : mm+"") + ":" + (ss<10 ? "0"+ss : ss+"");
			h.timeTxt.setText(timeStr);
		}else{
			h.timeTxt.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}
	
	/**
	 * 播放语音
	 * @param filePath 
	 */
	public void playVoice(String filePath){
		// A missing file, such as one from a failed or deleted download, plays nothing.
		if(!(new File(filePath).exists())){
			return;
		}
		// A clip still playing (one whose download ended first) is stopped and released first.
		if (isPlaying) {
			stopPlayVoice();
		}
		// With the chat speaker option on, sound goes to the speakerphone on the ring stream;
		// otherwise it goes to the earpiece in call mode on the voice-call stream.
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mediaPlayer = new MediaPlayer();
		//需要区分当前的服务是否设置扬声器
		if(EMChatManager.getInstance().getChatOptions().getUseSpeaker()){
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		}else{
			audioManager.setSpeakerphoneOn(false);//关闭扬声器  
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		}
		
		//播放
		try {
			
			mediaPlayer.setDataSource(filePath);
			// prepare is synchronous, so the file is ready before start is called.
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
									// The player is released and nulled before stopPlayVoice runs,
									// so that method skips calling stop on a released player.
									AudioAdapter.mediaPlayer.release();
									AudioAdapter.mediaPlayer = null;
									stopPlayVoice(); // stop animation
					}
			});
			isPlaying = true;
			mediaPlayer.start();

			// Each second the task counts down its own copy of the length on the timer's thread
			// and posts it to playHandler, which updates the view on the handler's thread; e.g. 75
			// becomes 74 after one second and shows "01:14".
			TimerTask task = new TimerTask() {
				int time = AudioAdapter.time;
				@Override
				public void run() {
					time--;
					playHandler.sendEmptyMessage(time);
				}
			}; 
			// A daemon timer does not keep the process alive, and its first tick comes one second
			// after start.
			timer = new Timer(true);
			timer.schedule(task, 1000,1000);
			
			showAnimation();
		} catch (Exception e) {
			// A cached file that can't be played is dropped, so the next tap downloads it again.
			e.printStackTrace();
			mediaPlayer.release();
			mediaPlayer = null;
			// Puts back the normal audio mode that the earpiece branch changed.
			audioManager.setMode(AudioManager.MODE_NORMAL);
			new File(filePath).delete();
			Toast.makeText(mContext, "播放失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * msg.what carries the seconds left, not a message code.
	 */
	private Handler playHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int mm = msg.what / 60;
			int ss = msg.what % 60;
			String timeStr = (mm < 10 ? "0"+mm : mm+"") + ":" + (ss<10 ? "0"+ss : ss+"");
			timeView.setText(timeStr);
		};
	};

	
	private void showAnimation() {
		commBtn.setImageResource(R.drawable.audio_end);
	}
	
	/**
	 * Called from taps, the completion listener and playVoice. Each step checks for null, so it
	 * can run whether or not a clip has played.
	 */
	public void stopPlayVoice() {
		if(commBtn != null){
			commBtn.setImageResource(R.drawable.audio_start);
		}
		
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		
		// The time text goes back to the clip's full length, not the time remaining.
		if(timer != null){
			timer.cancel();
			int mm = time / 60;
			int ss = time % 60;
			String timeStr = (mm < 10 ? "0"+mm : mm+"") + ":" + (ss<10 ? "0"+ss : ss+"");
			timeView.setText(timeStr);
		}
		
		isPlaying = false;
		// Rebinds the rows so each shows its clip's length again.
		notifyDataSetChanged();
	}
	
	/**
	 * Same as setRadios: it swaps the list without a redraw.
	 */
	public void setDetail(ArrayList<AudioInfo> audios){
		mAudios = audios;
	}

	/**
	 * Created while the adapter is constructed, so playVoice runs on that thread's looper rather
	 * than on the download thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_PROGRESS_BAR:
				break;
			case DOWNLOAD_FINALLY:
				File file = (File) msg.obj;
				// newFile is null when the attempt failed before the file object was created; a copy
				// cut short has been deleted, so playVoice finds no file.
				if (file != null) {
					AudioAdapter.this.playVoice(file.getAbsolutePath());
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Fetches one clip with the shared HTTP client, writes it to localPath and ends by posting
	 * DOWNLOAD_FINALLY with the file or null.
	 */
	private class DownLoadTask extends Thread {

		private AudioInfo info;
		private String localPath;

		public DownLoadTask(AudioInfo info, String localPath) {
			this.info = info;
			this.localPath = localPath;
		}

		public void run() {
			super.run();
			GetMethod httpGet = null;
			File newFile = null;
			// time counts attempts, and the limit is 1. After the first failure ++time equals 1,
			// so there is no retry or sleep and the loop ends.
			int time = 0;
			while (time < 1) {
				try {
					HttpClient httpClient = ApiClient.getHttpClient();
					httpGet = ApiClient.getHttpGet(info.getFile(), null, null);
					// Any status other than 200 counts as an HTTP failure, raised before the file
					// object is created.
					if (httpClient.executeMethod(httpGet) != HttpStatus.SC_OK) {
						throw new HttpException("HTTP " + httpGet.getStatusCode());
					}

					InputStream inStream = httpGet.getResponseBodyAsStream();
					newFile = new File(this.localPath);
					newFile.getParentFile().mkdirs();
					FileOutputStream ofs = null;

					try {
						ofs = new FileOutputStream(newFile);
						byte[] buf = new byte[1024];
						int downloadSize = 0;
						while (true) {
							int size = inStream.read(buf);
							if (-1 == size) {
								break;
							}
							ofs.write(buf, 0, size);
							downloadSize += size;

							int progress = 0;

							// Progress is a percentage of m_size, e.g. 512 of 2048 bytes gives 25.
							// A size of 0 keeps it at 0.
							if (info.m_size != 0) {
								progress = (downloadSize * 100) / (info.m_size);
							}

							Message msg = mHandler.obtainMessage(UPDATE_PROGRESS_BAR, progress);
							mHandler.sendMessage(msg);
						}
					} finally {
						if (inStream != null) {
							inStream.close();
						}
						if (ofs != null) {
							ofs.close();
						}
					}
					// Success leaves the loop without another attempt.
					break;
				} catch (HttpException e) {
					if (++time < 1) {
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e1) {
						}
						continue;
					}
					e.printStackTrace();
				} catch (IOException e) {
					// A copy cut short is not kept as the cached clip.
					if (newFile != null) {
						newFile.delete();
					}
					if (++time < 1) {
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e1) {
						}
						continue;
					}
					e.printStackTrace();
				} finally {
					// 释放连接
					if (httpGet != null)
						httpGet.releaseConnection();
				}
			}

			// newFile is null if the attempt failed before the file object was created.
			Message msg = mHandler.obtainMessage(DOWNLOAD_FINALLY, newFile);
			mHandler.sendMessage(msg);
		}
	}
}
