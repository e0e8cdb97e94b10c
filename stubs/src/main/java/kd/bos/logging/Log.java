// Stand-in for the host platform: a logger that writes to stderr.
package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    /**
     * Every level always reports enabled here, so every message is written to stderr; a configured
     * logger reports a level enabled only when its configured threshold allows it.
     */
    public boolean isDebugEnabled() {
        return true;
    }

    public boolean isInfoEnabled() {
        return true;
    }

    public boolean isWarnEnabled() {
        return true;
    }

    public boolean isErrorEnabled() {
        return true;
    }

    public void debug(String msg, Object... args) {
        write("DEBUG", msg, args);
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(Throwable t) {
        write("ERROR", String.valueOf(t), new Object[]{t});
    }

    // Fills the {} placeholders in turn; a Throwable left over at the end has its stack printed.
    private void write(String level, String msg, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int used = 0;
        if (msg == null) {
            sb.append("null");
        } else {
            int from = 0;
            int at;
            while ((at = msg.indexOf("{}", from)) >= 0 && args != null && used < args.length) {
                sb.append(msg, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(msg.substring(from));
        }
        Throwable t = null;
        if (args != null && args.length > used && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        PrintStream out = System.err;
        synchronized (out) {
            out.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + sb);
            if (t != null) {
                t.printStackTrace(out);
            }
        }
    }
}
