/*
 * Turns headset and media-button presses into play/pause, next and previous commands on the
 * running audio player service. Presses are ignored while receiveEvents is false or when no player
 * instance exists.
 */
package com.syvitix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {

    /**
     * Static switch; while it is false every media-button broadcast is dropped.
     */
    public static boolean receiveEvents = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!receiveEvents)
            return;
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the key-down half of each press acts, so a press and its release do not trigger a
        // command twice.
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
            return;
        switch (keyEvent.getKeyCode()) {
            // The headset hook button is handled the same way as play/pause.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (AudioPlayerService.sharedInstance != null)
                    AudioPlayerService.sharedInstance.togglePlayPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (AudioPlayerService.sharedInstance != null)
                    AudioPlayerService.sharedInstance.nextTrack();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (AudioPlayerService.sharedInstance != null)
                    AudioPlayerService.sharedInstance.prevTrack();
                break;
        }
    }
}
