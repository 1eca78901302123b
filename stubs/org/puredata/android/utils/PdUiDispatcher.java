// Stand-in for libpd's PdUiDispatcher: the stand-in PdBase prints nothing, so there is nothing to
// dispatch.
package org.puredata.android.utils;

public class PdUiDispatcher {
    public void print(String s) {
    }

    public void release() {
    }
}
