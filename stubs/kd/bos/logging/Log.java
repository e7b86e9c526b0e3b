// Stand-in for the host platform's logger interface.
package kd.bos.logging;

public interface Log {
    void debug(String message, Object... args);

    void info(String message, Object... args);

    void error(String message, Object... args);
}
