/*
 * Runs a full-screen popup that records a voice clip, plays it back, and then adds it to, replaces
 * it in or removes it from the list shown by the given adapter. A four-state flag drives the main
 * button: start recording, stop recording, play, and stop playing. Recording and playback each run
 * a daemon Timer whose tasks post second counts to one of two Handlers, which update the icon,
 * progress bar and mm:ss text on the UI thread. When the popup closes, the caller's audio icon is
 * reset, and a confirmed clip sets RESULT_OK on the activity.
 */
package com.elneto.mibaby.bureau.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.adapter.LocalAudioAdapter;
import com.elneto.mibaby.bureau.bean.AudioInfo;
import com.elneto.mibaby.bureau.chatui.adapter.VoicePlayClickListener;
import com.elneto.mibaby.bureau.utils.AudioRecorder;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPopupWindow extends PopupWindow implements View.OnClickListener {
	/**
	 * The main button moves from START to STOP when recording starts, and from STOP to PLAY when
	 * stopCord keeps a clip. It moves from PLAY to STOP_PLAY when playback starts, and back to
	 * PLAY when playback is stopped or finishes. Re-recording returns it to START.
	 */
	private static final int FLAG_START = 0;
	private static final int FLAG_STOP = 1;
	private static final int FLAG_PLAY = 2;
	private static final int FLAG_STOP_PLAY = 3;
	private int flag = FLAG_START;
	private View contentView;

	private TextView hintTxt;
	private ProgressBar progressBar;
	private TextView completeBtn;
	private TextView timeTxt;
	private PowerManager.WakeLock wakeLock;
	private Activity context;
	private LinearLayout recordLayout, delLayout, cencalLayout;
	private ImageView cordAudio, record, del, cencal, rlAudio;
	private String filePath, filePathBk;
	private List<AudioInfo> audios;
	private LocalAudioAdapter mAdapter;
	public static final int FROM_RECORD = 4;// 来自于录音
	public static final int FROM_PLAY = 5;// 来自于播放
	/**
	 * Either FROM_RECORD or FROM_PLAY; every other value leaves both the initial view setup and
	 * the complete button without effect.
	 */
	private int from = 0;
	/**
	 * length is the value returned by stopRecoding. time is the clip length in seconds, taken from
	 * the list entry in play mode or counted by the recording task.
	 */
	private int length, time;
	private AudioRecorder audioRecorder;
	private MediaPlayer mediaPlayer;
	private View backView;
	/**
	 * Animation frames that mHandler picks for message values 0 to 13, which the recording timer
	 * itself never sends.
	 */
	private int images[] = { R.drawable.postgrow_play_0, R.drawable.postgrow_play_1, R.drawable.postgrow_play_2, R.drawable.postgrow_play_3 };
	private Timer timer;

	/**
	 * position is read only in play mode. filePathBk keeps the original path so that the complete
	 * button can remove the old entry after a re-record changes filePath.
	 */
	public AudioPopupWindow(Activity context, List<AudioInfo> audios, LocalAudioAdapter adapter, int from, int position, ImageView rlAudio) {
		this.context = context;
		this.from = from;
		this.rlAudio = rlAudio;
		if (from == FROM_PLAY) {
			this.filePath = audios.get(position).getFile();
			this.filePathBk = audios.get(position).getFile();
			this.time = audios.get(position).getLength();
		}
		this.audios = audios;
		this.mAdapter = adapter;

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The screen-dim wake lock is held only while recording, and is released in stopCord or
		// when starting fails.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "mibaby");
		// The recorder is given mHandler, the same handler that updates the recording icon and
		// timer.
		audioRecorder = new AudioRecorder(mHandler);

		contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popupwindow_audio, null);
		setContentView(contentView);
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		contentView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_ins));

		hintTxt = (TextView) contentView.findViewById(R.id.isRecording);
		progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
		// The maximum of 300 matches the 300-second cap that mHandler enforces at message value
		// 320.
		progressBar.setMax(300);
		completeBtn = (TextView) contentView.findViewById(R.id.complete);
		timeTxt = (TextView) contentView.findViewById(R.id.time);
		recordLayout = (LinearLayout) contentView.findViewById(R.id.recordLayout);
		delLayout = (LinearLayout) contentView.findViewById(R.id.delLayout);
		cencalLayout = (LinearLayout) contentView.findViewById(R.id.cencalLayout);
		cordAudio = (ImageView) contentView.findViewById(R.id.cordAudio);
		record = (ImageView) contentView.findViewById(R.id.record);
		del = (ImageView) contentView.findViewById(R.id.del);
		cencal = (ImageView) contentView.findViewById(R.id.cencal);
		backView = contentView.findViewById(R.id.backView);

		completeBtn.setOnClickListener(this);
		cordAudio.setOnClickListener(this);
		record.setOnClickListener(this);
		del.setOnClickListener(this);
		cencal.setOnClickListener(this);
		backView.setOnClickListener(this);

		if (from == FROM_RECORD) {
			setStartStatus();
			this.flag = FLAG_START;
		} else if (from == FROM_PLAY) {// 播放
			backView.setVisibility(View.GONE);
			recordLayout.setVisibility(View.VISIBLE);
			delLayout.setVisibility(View.VISIBLE);
			completeBtn.setVisibility(View.VISIBLE);
			hintTxt.setVisibility(View.GONE);
			this.flag = FLAG_PLAY;
			// Shows the clip's full length, for example 75 shown as 01:15, before any playback.
			playTimeHandler.sendEmptyMessage(time);
			cordAudio.setImageResource(R.drawable.postgrow_start_audio_normal);
		}
	}

	public void showPopupWindow(View parent) {
		// The guard keeps a second call from showing the already visible popup again.
		if (!isShowing()) {
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * Resets the views to the before-recording layout. It only drops the timer and player
	 * references, so callers such as the re-record confirmation call stopPlaying first to cancel
	 * and release them.
	 */
	private void setStartStatus() {
		progressBar.setProgress(0);
		backView.setVisibility(View.VISIBLE);
		completeBtn.setVisibility(View.INVISIBLE);
		timeTxt.setText("00:00");
		hintTxt.setVisibility(View.VISIBLE);
		hintTxt.setText("轻触开始录音");
		recordLayout.setVisibility(View.INVISIBLE);
		delLayout.setVisibility(View.INVISIBLE);
		cencalLayout.setVisibility(View.INVISIBLE);
		cordAudio.setImageResource(R.drawable.postgrow_cord_audio_normal);
		timer=null;
		mediaPlayer=null;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.complete:
			// In play mode the old entry is removed by its original path and the current path is
			// added with time, so a re-recorded clip replaces the one that was opened.
			if (from == FROM_RECORD) {
				addVoice(filePath, length);
			} else if (from == FROM_PLAY) {
				delVoice(filePathBk);
				addVoice(filePath, time);
			}
			stopPlaying();
			setAudioImage(R.drawable.audio_recorder);
			dismiss();
			break;
		case R.id.cordAudio:
			switch (flag) {
			case FLAG_START:
				flag = FLAG_STOP;
				hintTxt.setVisibility(View.VISIBLE);
				hintTxt.setText("录制中,点击停止");
				cordAudio.setImageResource(R.drawable.postgrow_play_0);
				backView.setVisibility(View.GONE);

				try {
					wakeLock.acquire();
					// Stops any chat voice message that is playing, so that it does not overlap
					// the recording.
					if (VoicePlayClickListener.isPlaying)
						VoicePlayClickListener.currentPlayListener.stopPlayVoice();
					Time localTime = new Time();
					localTime.setToNow();
					// The first 15 characters of Time.toString() are its compact date-time stamp,
					// and together with .amr they name the new file.
					String radioName = localTime.toString().substring(0, 15) + ".amr";
					String path = MibabyApplication.AUDIO_DIR;
					File file = new File(path);
					file.mkdirs();
					audioRecorder.startRecording(path, radioName, context.getApplicationContext());
					// The counter starts at 20 so that the message values it sends stay clear of
					// the 0 to 13 frame range. The first tick sends 21 and sets time to 1 second.
					TimerTask task = new TimerTask() {
						private int time = 20;

						@Override
						public void run() {
							mHandler.sendEmptyMessage(++time);
							AudioPopupWindow.this.time = time - 20;// 当前的秒数
						}
					};

					// A daemon timer does not keep the process alive. Its task runs off the UI
					// thread, which is why it posts to a Handler instead of changing views itself.
					timer = new Timer(true);
					timer.schedule(task, 1000, 1000);
				} catch (Exception e) {
					e.printStackTrace();
					if (wakeLock.isHeld())
						wakeLock.release();
					if (audioRecorder != null)
						audioRecorder.discardRecording();
					setStartStatus();
					Toast.makeText(context, R.string.recoding_fail, Toast.LENGTH_SHORT).show();
					return;
				}
				break;
			case FLAG_STOP:
				stopCord();
				break;
			case FLAG_PLAY:
				hintTxt.setVisibility(View.GONE);
				// Counts down from the clip length, one second per tick. For example, with time 12
				// the ticks show 00:11, 00:10 and so on, and playTimeHandler clamps values below
				// zero to 00:00.
				TimerTask task = new TimerTask() {
					private int time = AudioPopupWindow.this.time;
					@Override
					public void run() { 
						playTimeHandler.sendEmptyMessage(--time);
					}
				};
				timer = new Timer(true);
				timer.schedule(task, 1000, 1000);
				
				
				playVoice(filePath);
				// Without a player (the clip could not be played) the countdown stops and the
				// popup stays ready to play.
				if (mediaPlayer != null) {
					cordAudio.setImageResource(R.drawable.postgrow_stop_audio_normal);
					flag = FLAG_STOP_PLAY;
				} else {
					timer.cancel();
				}
				break;
			case FLAG_STOP_PLAY:
				hintTxt.setVisibility(View.GONE);
				// Resets the display to the full clip length before the countdown is cancelled and
				// the player is released.
				playTimeHandler.sendEmptyMessage(time);
				if(timer != null) {
					timer.cancel();
				}
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
					cordAudio.setImageResource(R.drawable.postgrow_start_audio_normal);
					flag = FLAG_PLAY;
				}
				break;
			}
			break;
		case R.id.record:
			// On confirmation, playback is stopped and the state goes back to START so that a new
			// clip can be recorded. Until complete is pressed, the list is not changed.
			new AlertDialog.Builder(context).setMessage("你确定要重录吗？").setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					stopPlaying();
					flag = FLAG_START;
					setStartStatus();
				}
			}).create().show();

			break;
		case R.id.cencal:
			new AlertDialog.Builder(context).setMessage("你确定要放弃这段录音吗？").setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					stopPlaying();
					setAudioImage(R.drawable.audio_recorder);
					dismiss();
				}
			}).create().show();
			break;
		// On confirmation, the entry with the current path is removed from the list and the popup
		// closes.
		case R.id.del:
			new AlertDialog.Builder(context).setMessage("你确定要删除吗？").setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					stopPlaying();
					delVoice(filePath);
					setAudioImage(R.drawable.audio_recorder);
					dismiss();
				}
			}).create().show();
			break;
		// Tapping the backdrop closes the popup without changing the list.
		case R.id.backView:
			setAudioImage(R.drawable.audio_recorder);
			dismiss();
			break;
		}
	}

	/**
	 * Adds an entry only if the file exists on disk; the activity's result is set to RESULT_OK
	 * only when an entry is added.
	 */
	private void addVoice(String filePath, int length) {
		File file = new File(filePath);
		if (file.exists()) {
			try {
				AudioInfo audio = new AudioInfo();
				audio.setFile(filePath);
				audio.setLength(length);
				audios.add(audio);
				mAdapter.notifyDataSetChanged();
				context.setResult(Activity.RESULT_OK);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Removes the last entry whose file equals the path. If none matches, the list and adapter are
	 * left unchanged.
	 */
	private void delVoice(String filePath) {
		try {
			AudioInfo audioInfo = null;
			for (AudioInfo info : audios) {
				if (info.getFile().equals(filePath)) {
					audioInfo = info;
				}
			}
			if (audioInfo != null) {
				audios.remove(audioInfo);
				mAdapter.notifyDataSetChanged();
			} else {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置图像
	 * 
	 * @param id
	 */

	private void setAudioImage(int id) {
		rlAudio.setImageResource(id);
	}

	/** Stops and releases a clip still playing, and cancels the countdown. */
	private void stopPlaying() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Releases the wake lock and stops the counter before stopping the recorder. Whether the clip
	 * is kept depends on the returned length: a positive length switches to play mode with the
	 * recorder's file, and other values return to the start layout after a toast.
	 */
	private void stopCord() {
		if (wakeLock.isHeld())
			wakeLock.release();
		if(timer != null) {
			timer.cancel();
		}
		hintTxt.setVisibility(View.GONE);
		length = audioRecorder.stopRecoding();
		if (length > 0) {
			recordLayout.setVisibility(View.VISIBLE);
			cencalLayout.setVisibility(View.VISIBLE);
			completeBtn.setVisibility(View.VISIBLE);
			cordAudio.setImageResource(R.drawable.postgrow_start_audio_normal);
			filePath = audioRecorder.getFile().getAbsolutePath();
			flag = FLAG_PLAY;
		} else if (length == -1011) {// 录音器返回的无权限错误码
			Toast.makeText(context.getApplicationContext(), "无录音权限", Toast.LENGTH_SHORT).show();
			setStartStatus();
			flag = FLAG_START;
		} else {
			Toast.makeText(context.getApplicationContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
			setStartStatus();
			flag = FLAG_START;
		}
	}

	/**
	 * Returns without touching the player if the file is missing, which the caller detects when
	 * mediaPlayer is still null.
	 */
	private void playVoice(String filePath) {
		if (!(new File(filePath).exists())) {
			return;
		}
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mediaPlayer = new MediaPlayer();
		// The chat SDK's speaker option chooses the output: loudspeaker on the ring stream, or
		// earpiece in call mode on the voice-call stream.
		if (EMChatManager.getInstance().getChatOptions().getUseSpeaker()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		} else {
			audioManager.setSpeakerphoneOn(false);
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		}
		
		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			// When the clip finishes, the player is released and the countdown stopped. The play
			// view is restored only if a re-record has not already reset the state to START.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						mediaPlayer.release();
						mediaPlayer = null;
						if(flag != FLAG_START) {//不在录音初始状态时才恢复播放界面
							cordAudio.setImageResource(R.drawable.postgrow_start_audio_normal);
							flag = FLAG_PLAY;
							playTimeHandler.sendEmptyMessage(time);	
						}
						if(timer != null) {
							timer.cancel();
						}
						
					} catch (Exception e) {
						if(timer != null) {
							timer.cancel();
						}
						if(flag != FLAG_START) {//不在录音初始状态时才恢复播放界面
							playTimeHandler.sendEmptyMessage(time);
							cordAudio.setImageResource(R.drawable.postgrow_start_audio_normal);
							flag = FLAG_PLAY;
						}
						if(mediaPlayer != null) {
							mediaPlayer.stop();
							mediaPlayer.release();
							mediaPlayer = null;
						}
						e.printStackTrace();
					}
				}
			});
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			mediaPlayer.release();
			mediaPlayer = null;
			Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Handles the recording ticks. Values of 20 or more carry the elapsed seconds plus 20.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0 || msg.what == 1) {
				cordAudio.setImageResource(images[0]);
			}else if(msg.what == 2 || msg.what == 3 || msg.what == 4 || msg.what == 5) {
				cordAudio.setImageResource(images[1]);
			}else if(msg.what == 6 || msg.what == 7 || msg.what == 8 || msg.what == 9) {
				cordAudio.setImageResource(images[2]);
			}else if(msg.what == 10 || msg.what == 11 || msg.what == 12 || msg.what == 13) {
				cordAudio.setImageResource(images[3]);
			}else if(msg.what >= 20) {
				// 320 is 300 seconds after the offset of 20, so recording stops on its own at five
				// minutes.
				if(msg.what >= 320) {
					Toast.makeText(context, "语音时长已满", Toast.LENGTH_LONG).show();
					timeTxt.setText("5:00");
					stopCord();
				}else{//每个delay + 1
					// For example, message 95 gives a progress of 75, shown as 01:15.
					int progress = msg.what - 20;
					progressBar.setProgress(progress);
					progress = msg.what - 20;//减去起点的20, 等于录音的秒数
					int mm = progress / 60;//分钟
					int ss = progress % 60;//秒数
					String mmStr = mm >= 10 ? mm + "" : "0" + mm;
					String ssStr = ss >= 10 ? ss + "" : "0" + ss;
					String time = mmStr + ":" + ssStr;
					timeTxt.setText(time);
				}
			}
		}
	};

	/**
	 * Formats a playback second count as mm:ss, with a minimum of 00:00. For example, 125 is shown
	 * as 02:05.
	 */
	private Handler playTimeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what < 0)
				msg.what = 0;
			int mm = msg.what / 60;//分钟
			int ss = msg.what % 60;//秒数
			String mmStr = mm >= 10 ? mm + "" : "0" + mm;
			String ssStr = ss >= 10 ? ss + "" : "0" + ss;
			String time = mmStr + ":" + ssStr;
			timeTxt.setText(time);
		}
	};

}
