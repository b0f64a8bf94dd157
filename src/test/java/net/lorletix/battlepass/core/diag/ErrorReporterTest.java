package net.lorletix.battlepass.core.diag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class ErrorReporterTest {

    @Test
    void reportLogsUnderTheIdItReturns() {
        Logger logger = Logger.getLogger("ErrorReporterTest");
        // Keeps records off the console, so only the handler below collects them.
        logger.setUseParentHandlers(false);
        List<String> logged = new ArrayList<>();
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        ErrorReporter errors = new ErrorReporter(logger);
        // Before any report the last message is "-".
        assertEquals("-", errors.lastMessage());

        String first = errors.report(new IllegalStateException("boom"), "storage flush");
        // An exception with no message still gets reported under its own id.
        String second = errors.report(new RuntimeException(), "sync poll");

        // Each report returns a distinct id that can be matched in the log.
        assertNotEquals(first, second);
        assertEquals(2, errors.count());
        // The logged line carries the id, the context and the exception message together.
        assertTrue(logged.get(0).contains(first) && logged.get(0).contains("storage flush") && logged.get(0).contains("boom"));
        assertTrue(errors.lastMessage().contains(second) && errors.lastMessage().contains("sync poll"));
    }
}
