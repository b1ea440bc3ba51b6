/* Stand-in for the host platform: hands out loggers that write through java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    static {
        // One line per entry: level, logger, message and any stack.
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s: %5$s%6$s%n");
        }
    }

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger jul = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void debug(String msg, Object... args) {
                write(Level.FINE, msg, args);
            }

            @Override
            public void info(String msg, Object... args) {
                write(Level.INFO, msg, args);
            }

            @Override
            public void warn(String msg, Object... args) {
                write(Level.WARNING, msg, args);
            }

            @Override
            public void error(String msg, Object... args) {
                write(Level.SEVERE, msg, args);
            }

            @Override
            public void error(Throwable t) {
                jul.log(Level.SEVERE, String.valueOf(t), t);
            }

            // "{}" placeholders take the arguments in turn; a trailing Throwable is logged with its stack.
            private void write(Level level, String msg, Object[] args) {
                if (!jul.isLoggable(level)) {
                    return;
                }
                Throwable thrown = null;
                StringBuilder sb = new StringBuilder();
                int next = 0;
                int from = 0;
                String text = String.valueOf(msg);
                int at;
                while ((at = text.indexOf("{}", from)) >= 0 && args != null && next < args.length) {
                    sb.append(text, from, at).append(args[next++]);
                    from = at + 2;
                }
                sb.append(text.substring(from));
                if (args != null && args.length > next && args[args.length - 1] instanceof Throwable) {
                    thrown = (Throwable) args[args.length - 1];
                }
                jul.log(level, sb.toString(), thrown);
            }
        };
    }
}
