/*
 * Mutes or unmutes the device's music stream through AudioManager. Both methods do nothing when
 * given a null context.
 */
package com.dallevex.sylavio.activity.video;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

public class AudioMuteUtil {
    /**
     * Mutes music stream.
     */
    public static void muteMusicStream(Context context) {
        if (context != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // ADJUST_MUTE and ADJUST_UNMUTE exist only from API 23, so older releases use
            // setStreamMute instead. The flags value 0 shows no volume UI and plays no sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
        }
    }

    /**
     * Un-Mutes music stream.
     */
    public static void unmuteMusicStream(Context context) {
        if(context != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }
    }

}
