// Stand-in for libpd's PdAudio: no sound device, only the audio state that PdService and
// MainActivity share. Audio starts only once it is initialised.
package org.puredata.android.io;

import android.content.Context;

public final class PdAudio {
    private static boolean initialised = false;
    private static boolean running = false;

    private PdAudio() {
    }

    public static synchronized void initAudio(int sampleRate, int inChannels, int outChannels) {
        initialised = true;
    }

    public static synchronized void startAudio(Context context) {
        running = initialised;
    }

    public static synchronized void stopAudio() {
        running = false;
    }

    public static synchronized boolean isRunning() {
        return running;
    }
}
