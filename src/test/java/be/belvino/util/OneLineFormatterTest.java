/*
 * Checks that OneLineFormatter ends a line with a tab, then the message with its {0} parameter
 * filled in and the platform line separator, and that it writes "null" for a null message.
 */
package be.belvino.util;

import static org.junit.Assert.assertTrue;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class OneLineFormatterTest {

    @Test
    public void formatsParametersAndNullMessage() {
        LogRecord record = new LogRecord(Level.INFO, "saved {0}");
        record.setLoggerName("be.belvino.Test");
        record.setParameters(new Object[] {"doc"});
        OneLineFormatter formatter = new OneLineFormatter();
        assertTrue(formatter.format(record).endsWith("\tsaved doc" + System.lineSeparator()));
        record.setMessage(null);
        assertTrue(formatter.format(record).endsWith("\tnull" + System.lineSeparator()));
    }
}
