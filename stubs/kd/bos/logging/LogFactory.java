// Stand-in for the host platform's log factory, over java.util.logging; "{}" takes the next argument.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            @Override
            public void debug(String message, Object... args) {
                log(Level.FINE, message, args);
            }

            @Override
            public void info(String message, Object... args) {
                log(Level.INFO, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                log(Level.SEVERE, message, args);
            }

            private void log(Level level, String message, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                StringBuilder text = new StringBuilder();
                int argIndex = 0;
                int from = 0;
                for (int at = message.indexOf("{}"); at >= 0 && argIndex < args.length; at = message.indexOf("{}", from)) {
                    text.append(message, from, at).append(args[argIndex++]);
                    from = at + 2;
                }
                text.append(message.substring(from));
                Object last = args.length > argIndex ? args[args.length - 1] : null;
                logger.log(level, text.toString(), last instanceof Throwable ? (Throwable) last : null);
            }
        };
    }
}
