// Stand-in for the form platform's log factory: writes to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String msg) {
                logger.info(msg);
            }

            public void info(String msg, Object... args) {
                logger.info(msg + " " + java.util.Arrays.toString(args));
            }

            public void warn(String msg) {
                logger.warning(msg);
            }

            public void warn(String msg, Object... args) {
                logger.warning(msg + " " + java.util.Arrays.toString(args));
            }

            public void error(String msg) {
                logger.severe(msg);
            }

            public void error(String msg, Throwable t) {
                logger.log(Level.SEVERE, msg, t);
            }

            public void error(String msg, Object... args) {
                logger.severe(msg + " " + java.util.Arrays.toString(args));
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, t.getMessage(), t);
            }
        };
    }
}
