/*
 * Sends log messages to Android's Log under the tag field, but only at or above a priority fixed
 * in the constructor. Each public level method forwards to the private log method. That method
 * drops calls below the threshold and builds the text from the format, its arguments and any
 * throwable's stack trace. It then splits long text so that each Log call carries at most 4000
 * characters.
 */
package io.realm.log;

import android.util.Log;

public class AndroidLogger implements Logger {

    private volatile String tag = "REALM";

    /**
     * Minimum Android priority constant; calls below it write nothing.
     */
    private final int level;

    public AndroidLogger(int level) {
        // Android priorities run from VERBOSE (2) to ASSERT (7); rejecting anything else here
        // means getLevel's default case is never reached.
        if (level < Log.VERBOSE || level > Log.ASSERT) {
            throw new IllegalArgumentException("Unknown android log level: " + level);
        }

        this.level = level;
    }

    private void log(int level, Throwable throwable, String msg, Object... args) {
        if (level >= this.level) {
            // A null message with a throwable logs only the stack trace; with neither, nothing is
            // written.
            if (msg == null) {
                if (throwable != null) {
                    msg = Log.getStackTraceString(throwable);
                } else {
                    return;
                }
            } else {
                // Formatting runs only when arguments are given, so a lone '%' in an argument-free
                // message is logged as written.
                if (args != null && args.length > 0) {
                    msg = String.format(msg, args);
                }
                if (throwable != null) {
                    msg = msg + '\n' + Log.getStackTraceString(throwable);
                }
            }

            if (msg.length() < 4000) {
                Log.println(level, tag, msg);
            } else {
                // Split long messages by line, and long lines into chunks of at most 4000 characters
                int p;
                int start = 0;
                int end = msg.length();
                // Each outer pass logs one line; a 9000-character line without newlines goes out
                // as 0-4000, 4000-8000 and 8000-9000, then start becomes 9001.
                while (start < end) {
                    p = msg.indexOf('\n', start);
                    if (p == -1) {
                        p = end;
                    }

                    while (true) {
                        int chunkEnd = Math.min(p, start + 4000);
                        String subMsg = msg.substring(start, chunkEnd);
                        Log.println(level, tag, subMsg);
                        if (chunkEnd >= p) {//end of line reached
                            // The +1 steps over the newline so it is never logged; two adjacent
                            // newlines produce one empty Log call.
                            start = chunkEnd + 1;
                            break;
                        } else {
                            start = chunkEnd;
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getLevel() {
        // Log's constants already equal 2 to 7, so each case returns level unchanged.
        switch (level) {
            case Log.VERBOSE:
                return 2;
            case Log.DEBUG:
                return 3;
            case Log.INFO:
                return 4;
            case Log.WARN:
                return 5;
            case Log.ERROR:
                return 6;
            case Log.ASSERT:
                return 7;
            default:
                throw new IllegalStateException("Unknown log level: " + level);
        }
    }

    @Override
    public void verbose(Throwable throwable, String msg, Object... args) {
        log(Log.VERBOSE, throwable, msg, args);
    }

    @Override
    public void debug(Throwable throwable, String msg, Object... args) {
        log(Log.DEBUG, throwable, msg, args);
    }

    @Override
    public void info(Throwable throwable, String msg, Object... args) {
        log(Log.INFO, throwable, msg, args);
    }

    @Override
    public void warn(Throwable throwable, String msg, Object... args) {
        log(Log.WARN, throwable, msg, args);
    }

    @Override
    public void error(Throwable throwable, String msg, Object... args) {
        log(Log.ERROR, throwable, msg, args);
    }

    @Override
    public void wtf(Throwable throwable, String msg, Object... args) {
        log(Log.ASSERT, throwable, msg, args);
    }
}
