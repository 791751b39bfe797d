// Stand-in for the platform's kd.bos.logging.LogFactory: logs go to stderr.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return new Log() {
            private void print(String level, String format, Object[] args, Throwable e) {
                StringBuilder text = new StringBuilder();
                int arg = 0;
                for (int i = 0; i < format.length(); i++) {
                    if (format.startsWith("{}", i) && args != null && arg < args.length) {
                        text.append(args[arg++]);
                        i++;
                    } else {
                        text.append(format.charAt(i));
                    }
                }
                System.err.println(level + " " + owner.getSimpleName() + " - " + text);
                if (e != null) {
                    e.printStackTrace();
                }
            }

            public void info(String message) {
                print("INFO", message, null, null);
            }

            public void info(String format, Object... args) {
                print("INFO", format, args, null);
            }

            public void warn(String message) {
                print("WARN", message, null, null);
            }

            public void warn(String format, Object... args) {
                print("WARN", format, args, null);
            }

            public void error(String message) {
                print("ERROR", message, null, null);
            }

            public void error(Throwable e) {
                print("ERROR", String.valueOf(e.getMessage()), null, e);
            }

            public void error(String message, Throwable e) {
                print("ERROR", message, null, e);
            }

            public void error(String format, Object... args) {
                print("ERROR", format, args, null);
            }
        };
    }
}
