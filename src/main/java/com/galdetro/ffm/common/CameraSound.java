/*
 * Plays short feedback sounds: either a bundled beep through a MediaPlayer at low volume, or a
 * system camera sound through MediaActionSound. Both players are created in the constructor and
 * are freed together by release.
 */
package com.galdetro.ffm.common;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.MediaPlayer;

import com.galdetro.ffm.R;

import java.io.IOException;

public class CameraSound {
    private final MediaPlayer mediaPlayer;
    private final MediaActionSound media;

    public CameraSound(Context context) {
        mediaPlayer = new MediaPlayer();
        try {
            // The descriptor is closed once setDataSource returns; its offset and length select
            // the beep inside the packaged file.
            try (AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(R.raw.beep)) {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(false);
            mediaPlayer.setVolume(0.1f, 0.1f);
            // Prepared synchronously so that play can start at once; an I/O failure during setup
            // is only printed.
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        media = new MediaActionSound();
        // Preloads the focus-complete sound so its first play has no loading delay.
        media.load(MediaActionSound.FOCUS_COMPLETE);
    }

    public void play(int type) {
        // A type of 0 selects the beep; any other value is passed to MediaActionSound as its sound
        // constant.
        if (type == 0) {
            mediaPlayer.start();
        } else {
            media.play(type);
        }
    }

    public void release() {
        media.release();
        mediaPlayer.release();
    }

}
