// Stand-in for libpd's AudioParameters: there is no audio device to ask, so it suggests a usual
// output rate.
package org.puredata.android.io;

public final class AudioParameters {
    private AudioParameters() {
    }

    public static int suggestSampleRate() {
        return 44100;
    }
}
