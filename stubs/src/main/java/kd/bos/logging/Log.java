// Stand-in for the platform's kd.bos.logging.Log: a logger with {} placeholders.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void warn(String format, Object... args);

    void error(String message);

    void error(Throwable e);

    void error(String message, Throwable e);

    void error(String format, Object... args);
}
