package net.lorletix.battlepass.core.diag;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs unexpected errors under a short id, so that a player who sees
 * "internal error #ab12cd" and the admin reading the log talk about the same one.
 * Safe from any thread.
 */
public final class ErrorReporter {

    private final Logger logger;
    private final AtomicInteger count = new AtomicInteger();
    private volatile String lastMessage = "-";

    public ErrorReporter(Logger logger) {
        this.logger = logger;
    }

    /** Logs the error with its context and returns the id it was logged under. */
    public String report(Throwable error, String context) {
        String id = Integer.toHexString(0x100000 + ThreadLocalRandom.current().nextInt(0xF00000));
        String what = error == null ? "unknown error" : error.getClass().getSimpleName()
                + (error.getMessage() == null ? "" : ": " + error.getMessage());
        count.incrementAndGet();
        lastMessage = "#" + id + " " + context + ": " + what;
        logger.log(Level.SEVERE, "[error #" + id + "] " + context + ": " + what, error);
        return id;
    }

    /** Errors reported since start. */
    public int count() {
        return count.get();
    }

    /** The last error as one line, "-" when there was none. */
    public String lastMessage() {
        return lastMessage;
    }
}
