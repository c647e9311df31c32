/*
 * Wraps one MediaPlayer in a bound service whose binder hands out the service itself, so the
 * caller invokes handleCommand directly rather than through startService. onCreate must run before
 * any command, since it creates the player and looks up the AudioManager. The loaded and playing
 * flags are shared by the commands, the completion and focus callbacks and the progress timer.
 * Only "play", "pause", "replay" and focus loss touch the player. The other commands just echo an
 * event, leaving song choice and ordering to whoever listens.
 */
package com.bravevel.eqchart_rk_1.music;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

/**
 * Plays the phone's songs for PlaylistFragment. Commands arrive through handleCommand with the
 * command in the "action" extra. Answers go out as in-process broadcasts: AUDIO_PLAYER_EVENT with
 * an "event" extra, and AUDIO_PLAYER_PLAYING with the progress (ms) while a song plays.
 */
public final class AudioPlayService extends Service
        implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {
    private final AudioPlayBinder binder = new AudioPlayBinder();
    private final Handler handler = new Handler();
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;

    private String path, title, artist;
    /**
     * Taken from the command's extras rather than from the player, and passed back unchanged in
     * every progress broadcast.
     */
    private int duration;
    // The player is asked for its position only while a song is loaded, so it never reports a
    // wrong-state error of its own.
    private boolean loaded, playing;

    public final class AudioPlayBinder extends Binder {
        public AudioPlayService getService() {
            return AudioPlayService.this;
        }
    }

    /**
     * Rebroadcasts progress every 500 ms and stops rescheduling once playing turns false, so a
     * pause lets at most one more run through.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            sendProgress();
            if (playing) handler.postDelayed(this, 500);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        // An error unloads the song; returning false lets completion follow, as the player does.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                loaded = false;
                return false;
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The timer is removed before release so a late run cannot ask a released player for its
        // position.
        handler.removeCallbacks(progressTask);
        mediaPlayer.release();
        audioManager.abandonAudioFocus(this);
        super.onDestroy();
    }

    public void handleCommand(Intent intent) {
        String action = intent.getStringExtra("action");
        if (action == null) return;

        switch (action) {
            case "play":
                play(intent);
                break;
            case "pause":
                // pause() is only called on a started player, yet the flag is cleared and the
                // event sent even when nothing was playing.
                if (playing) mediaPlayer.pause();
                playing = false;
                if (intent.getBooleanExtra("abandon_audio_focus", false)) {
                    audioManager.abandonAudioFocus(this);
                }
                sendEvent(event("pause_event"));
                break;
            case "replay":
                // With no song loaded the player reports an error and then completion, which
                // PlaylistFragment answers by loading its current song.
                start();
                sendEvent(event("replay_event"));
                break;
            // The service does not change songs here; the listener answers with its own "play"
            // command.
            case "next":
                sendEvent(event("next_event"));
                break;
            case "previous":
                sendEvent(event("previous_event"));
                break;
            case "list_shuffle":
                sendEvent(event("list_order_event")
                        .putExtra("list_is_order", intent.getBooleanExtra("list_is_order", false)));
                break;
            case "loop_way":
                sendEvent(event("change_loop_event")
                        .putExtra("loop_way", intent.getIntExtra("loop_way", 1)));
                break;
        }
    }

    private void play(Intent intent) {
        path = intent.getStringExtra("path");
        title = intent.getStringExtra("title");
        artist = intent.getStringExtra("artist");
        duration = intent.getIntExtra("duration", 0);
        boolean playNow = intent.getBooleanExtra("playNow", false);

        // Both flags are cleared before reset, so a failing setDataSource or prepare leaves them
        // false and no progress is queried.
        playing = false;
        loaded = false;
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            loaded = true;
            // Resume position in ms; 0 or less starts from the beginning.
            int current = intent.getIntExtra("current", 0);
            if (current > 0) mediaPlayer.seekTo(current);
        } catch (Exception e) {
            // An unreadable file leaves the player idle; the next start reports it.
            e.printStackTrace();
        }
        // Called even after a failed load, in which case start leaves playing false and no timer
        // runs.
        if (playNow) start();

        sendEvent(event("play_event").putExtra("playNow", playNow));
        // An immediate progress broadcast gives the listener the start position, for example 30000
        // ms, even when playNow is false.
        if (loaded) sendProgress();
    }

    private void start() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer.start();
        // Starting an unloaded player leaves playing false, so no timer is posted. Removing first
        // keeps a single timer chain running.
        playing = loaded;
        handler.removeCallbacks(progressTask);
        if (playing) handler.postDelayed(progressTask, 500);
    }

    private void sendProgress() {
        Intent intent = new Intent("AUDIO_PLAYER_PLAYING");
        intent.putExtra("title", title);
        intent.putExtra("artist", artist);
        intent.putExtra("path", path);
        intent.putExtra("duration", duration);
        intent.putExtra("current", mediaPlayer.getCurrentPosition());
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static Intent event(String name) {
        return new Intent("AUDIO_PLAYER_EVENT").putExtra("event", name);
    }

    private void sendEvent(Intent intent) {
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Also reached after an error, because onError returns false. loaded is false then, so
        // only "finished" goes out.
        playing = false;
        handler.removeCallbacks(progressTask);
        if (loaded) sendProgress();
        sendEvent(event("finished"));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a permanent loss pauses; transient losses and regained focus are ignored, and
        // nothing resumes by itself.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS && playing) {
            mediaPlayer.pause();
            playing = false;
            sendEvent(event("pause_event"));
        }
    }
}
