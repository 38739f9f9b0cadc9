/*
 * Starts and stops playback of a chat voice message, one per tap. All instances share the static
 * isPlaying flag and currentPlayListener, so at most one player exists. onClick first stops
 * whatever is playing. It then either ends there, when the same message was tapped again, or calls
 * playVoice. playVoice routes audio to the speaker or the earpiece, marks this instance current,
 * selects the row view and prepares the player asynchronously. stopPlayVoice releases the player
 * and clears the shared state; it runs on a second tap, on completion and on a preparation error.
 */
package com.elneto.mibaby.bureau.chatui.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;

/**
 * Plays a voice message when its row is tapped; a second tap, or another voice message, stops it.
 * Only one voice message plays at a time.
 */
public class VoicePlayClickListener implements View.OnClickListener {

    /**
     * Set and cleared together with currentPlayListener, so while this is true currentPlayListener
     * is never null.
     */
    public static boolean isPlaying = false;
    public static VoicePlayClickListener currentPlayListener = null;

    private final EMMessage message;
    private final TextView view;
    private final Context context;
    private MediaPlayer mediaPlayer;

    public VoicePlayClickListener(EMMessage message, TextView view, Context context) {
        this.message = message;
        this.view = view;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        if (isPlaying) {
            // Decided before stopping, because stopPlayVoice clears currentPlayListener.
            boolean same = currentPlayListener.message.getMsgId().equals(message.getMsgId());
            currentPlayListener.stopPlayVoice();
            if (same) {
                return;
            }
        }
        playVoice(((VoiceMessageBody) message.getBody()).getRemoteUrl());
    }

    public void stopPlayVoice() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        view.setSelected(false);
        isPlaying = false;
        currentPlayListener = null;
    }

    private void playVoice(String filePath) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();
        // With the speaker option, playback uses normal mode on the ring stream through the
        // loudspeaker; otherwise it uses in-call mode on the voice-call stream, which plays
        // through the earpiece.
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
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayVoice();
                }
            });
            // The shared state and the selected look are set before prepareAsync, so a tap during
            // preparation already finds this message playing and stops it.
            isPlaying = true;
            currentPlayListener = this;
            view.setSelected(true);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            stopPlayVoice();
        }
    }
}
