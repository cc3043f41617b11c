/*
 * Holds a bounded in-memory log of recent lines and forwards each append and clear to registered
 * listeners. All state is static and guarded by one lock. Listener callbacks run while that lock
 * is held, on the thread that appended or cleared, so they see events in the same order as the
 * stored log.
 */
package eu.pribetec.rtl_sdr_ais_driver.tools;

import java.util.ArrayList;
import java.util.LinkedList;

public abstract class LogRtlAis {

    private static final LinkedList<String> mLogLines = new LinkedList<>();
    /**
     * After a line is added, the oldest is dropped if the count exceeds this, so at most 200
     * entries remain.
     */
    private static final int MAX_LINES = 200;
    private static final Object locker = new Object();

    public interface Callback {
        void onAppend(String line);

        void onClear();
    }
    private static final ArrayList<Callback> callbacks = new ArrayList<>();

    public static void appendLine(String line) {
        synchronized (locker) {
            // Trailing newlines are stripped: "ok\n\n" becomes "ok", and "\n" becomes an empty
            // line that is still stored.
            String _line = line;

            // removing trailen '\n's
            if (_line.length() > 0)
                while (_line.length() > 0 && _line.charAt(_line.length() - 1) == '\n')
                    _line = _line.substring(0, _line.length() - 1);

            LinkedList<String> logs = mLogLines;
            if (logs != null) {
                // Stored entries get a minutes:seconds prefix, e.g. "07:42 ok".
                logs.add(ebcTools.getTimeStrShort() + " " + _line);

                // keep it short
                if (logs.size() > MAX_LINES)
                    logs.removeFirst();
            }

            for (Callback cb : callbacks) {
                cb.onAppend(_line); // only line without timestamp!!
            }
        }
    }

    //return a clone
    public static LinkedList<String> getFullLog() {
        synchronized (locker) {
            LinkedList<String> ret = new LinkedList<>();
            LinkedList<String> logs = mLogLines;
            if (logs != null) {
                // The copy lets callers iterate without the lock while appends continue.
                return (LinkedList<String>) logs.clone();
            }
            return ret;
        }
    }

    public static void clear() {
        synchronized (locker) {
            if (mLogLines != null)
                mLogLines.clear();

            for (Callback cb : callbacks) {
                cb.onClear();
            }
        }
    }


    public static void registerCallback(Callback cb) {
        synchronized (locker) {
            // A callback registered twice is kept once, so it receives each event only once.
            if (!callbacks.contains(cb))
                callbacks.add(cb);
        }
    }

    public static void unregisterCallback(Callback cb) {
        synchronized (locker) {
            callbacks.remove(cb);
        }
    }
}
