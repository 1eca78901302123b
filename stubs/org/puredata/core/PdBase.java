// Stand-in for libpd's PdBase (libpd's engine is native code that the JVM cannot load): it reads
// each opened patch for its receivers (r NAME / receive NAME) and logs, under tag "PdBase", every
// message that reaches one of them.
package org.puredata.core;

import android.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PdBase {
    private static final Pattern RECEIVER = Pattern.compile("#X obj -?\\d+ -?\\d+ (?:r|receive) ([^\\s;]+)");
    private static final Map<Integer, Set<String>> patches = new HashMap<>();
    private static int lastHandle = 0;

    private PdBase() {
    }

    /**
     * Reads the patch at path and returns its handle, above 0; throws IOException when the file
     * cannot be read.
     */
    public static synchronized int openPatch(String path) throws IOException {
        Set<String> receivers = new HashSet<>();
        Matcher matcher = RECEIVER.matcher(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
        while (matcher.find()) {
            receivers.add(matcher.group(1));
        }
        patches.put(++lastHandle, receivers);
        return lastHandle;
    }

    public static synchronized void closePatch(int handle) {
        patches.remove(handle);
    }

    public static synchronized void release() {
        patches.clear();
    }

    public static int sendFloat(String receiver, float value) {
        return deliver(receiver, String.valueOf(value));
    }

    public static int sendBang(String receiver) {
        return deliver(receiver, "bang");
    }

    /**
     * Returns 0 when an open patch receives the message, and -1 when none does.
     */
    private static synchronized int deliver(String receiver, String message) {
        for (Set<String> receivers : patches.values()) {
            if (receivers.contains(receiver)) {
                Log.i("PdBase", receiver + " " + message);
                return 0;
            }
        }
        return -1;
    }
}
