/*
 * Lists audio clips as rows that show a voice icon and each clip's length as mm:ss, and stops a
 * clip being played. The player, its animation, the icon it animates and the playing flag are
 * package-visible statics shared by all instances. Both onPause and stopPlayVoice stop the
 * animation, put back the idle icon, and stop and release the player; only stopPlayVoice also
 * redraws the list.
 */
package com.elneto.mibaby.bureau.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.bean.AudioInfo;

import java.util.ArrayList;

public class LocalAudioAdapter extends BaseAdapter {
	
	Context mContext;
	ArrayList<AudioInfo> mAudios;
	
	public static final int FROM_POSTGROW = 1;

	static MediaPlayer mediaPlayer;
	static AnimationDrawable voiceAnimation;
	static ImageView voiceIconView;
	
	public static boolean isPlaying = false;

    public LocalAudioAdapter(Context context,ArrayList<AudioInfo> audios){
    	mContext = context;
    	mAudios = audios;
    }
	
	@Override
	public int getCount() {
		return mAudios.size();
	}
	

	@Override
	public Object getItem(int position) {
		// Returns the position, not the AudioInfo, and every item id is 0.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	class Holder{
		TextView timeTxt;
		TextView length;
		ImageView iv;
		int pos;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		Holder h;
		if(convertView == null){
			View item_audio = LayoutInflater.from(mContext).inflate(R.layout.grid_item_audio, null);
			h = new Holder();
			ImageView imgView = (ImageView) item_audio.findViewById(R.id.iv_voice);
			TextView timeTxt = (TextView) item_audio.findViewById(R.id.time_txt);
			h.timeTxt = timeTxt;
			h.iv = imgView;
			convertView = item_audio;
			// The holder is also tagged on the icon, so code handling the icon can find the row's
			// position.
			imgView.setTag(h);
			convertView.setTag(h);
		}
		h = (Holder) convertView.getTag();
		h.pos = position;
		// Every bind resets the icon to its still image, so a recycled row never shows another
		// row's playing state.
		h.iv.setImageResource(R.drawable.post_voice_3);
		AudioInfo audio = mAudios.get(position);
		// e.g. 65 seconds gives "01:05". Unlike AudioAdapter, a zero length still shows "00:00".
		int length = audio.getLength();
		int mm = length / 60;
		int ss = length % 60;
		String timeStr = (mm < 10 ? "0"+mm : mm+"") + ":" + (ss<10 ? "0"+ss : ss+"");
		h.timeTxt.setText(timeStr);
		
		return convertView;
	}
	
	/**
	 * Static, so a screen can stop playback without the adapter. It acts only when isPlaying is
	 * set and does not redraw the list.
	 */
	public static void onPause(){
		if(isPlaying){
			if (voiceAnimation != null) {
	            voiceAnimation.stop();
	        }
	        voiceIconView.setImageResource(R.drawable.chatfrom_voice_playing);
	        if (mediaPlayer != null) {
	            mediaPlayer.stop();
	            mediaPlayer.release();
	        }
	        isPlaying = false;
		}
	}
	
	public void stopPlayVoice() {
        // stop play voice
        if (voiceAnimation != null) {
            voiceAnimation.stop();
        }
        // voiceIconView must already be set, since it is used here without a null check.
        voiceIconView.setImageResource(R.drawable.chatfrom_voice_playing);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        isPlaying = false;
        notifyDataSetChanged();
    }
}
