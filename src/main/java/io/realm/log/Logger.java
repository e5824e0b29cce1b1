/*
 * Leveled logging contract: getLevel reports the threshold, and six methods each take an optional
 * throwable, a format message and arguments.
 */
package io.realm.log;

public interface Logger {

    int getLevel();

    void verbose(Throwable throwable, String msg, Object... args);

    void debug(Throwable throwable, String msg, Object... args);

    void info(Throwable throwable, String msg, Object... args);

    void warn(Throwable throwable, String msg, Object... args);

    void error(Throwable throwable, String msg, Object... args);

    void wtf(Throwable throwable, String msg, Object... args);

}
