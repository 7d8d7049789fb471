// Stand-in for the zxing scanner's BeepManager: the beep and vibration after a scan (silent here).
package com.google.zxing.client.android;

import android.app.Activity;

public final class BeepManager {

    public BeepManager(Activity activity) {
    }

    /**
     * Reads no preferences in this stub, unlike zxing's BeepManager, which reads the beep and
     * vibrate settings.
     */
    public void updatePrefs() {
    }

    public void playBeepSoundAndVibrate() {
    }
}
