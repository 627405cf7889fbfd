/*
 * Checks the SLF4J logger that writes to Android's Log under a tag of at most 23 characters, using
 * Robolectric's ShadowLog to read back the entries. It checks how levels map, how placeholders are
 * filled and stack traces appended, that levels the tag does not allow are dropped, and how long
 * names are shortened into tags.
 */
package logging;

import static org.junit.Assert.*;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

@RunWith(RobolectricTestRunner.class)
public class TagLoggerFactoryTest {

    @Test
    public void loggerWritesEachLevelUnderTruncatedTag() {
        Logger log = LoggerProvider.getInstance().getLoggerFactory().getLogger("com.example.logging.TagLoggerFactory");
        // The shortened tag, not the full logger name, is the one made loggable at VERBOSE.
        ShadowLog.setLoggable("TagLoggerFactory", Log.VERBOSE);
        log.trace("t");
        log.debug("d {}", 1);
        log.info("i {} {}", 1, 2);
        log.warn("w");
        log.error("e", new IllegalStateException("boom"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TagLoggerFactory");
        int[] levels = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};
        // trace, debug, info, warn and error map to VERBOSE through ERROR; {} placeholders are
        // filled in order, and the error message is followed by a newline and the exception.
        String[] messages = {"t", "d 1", "i 1 2", "w", "e\njava.lang.IllegalStateException: boom"};
        for (int i = 0; i < 5; i++) {
            assertEquals(levels[i], logs.get(i).type);
            assertTrue(logs.get(i).msg.startsWith(messages[i]));
        }
    }

    @Test
    public void levelsTheTagDoesNotAllowAreSkipped() {
        Logger log = new TagLoggerFactory().getLogger("Quiet");
        log.debug("d {}", 1);
        log.info("i");
        // With no level set for Quiet, debug is off and info is on, so exactly one entry is
        // logged.
        assertFalse(log.isDebugEnabled());
        assertEquals(1, ShadowLog.getLogsForTag("Quiet").size());
    }

    @Test
    public void tagsLongerThan23AreShortened() {
        assertEquals("Short.Name", TagLoggerFactory.truncateTag("Short.Name"));
        // The 27-character name is shortened by cutting each package segment to its first letter
        // plus *, giving 21 characters.
        assertEquals("c*.e*.Name12345678901", TagLoggerFactory.truncateTag("com.example.Name12345678901"));
        assertEquals("TagLoggerFactory", TagLoggerFactory.truncateTag("com.example.logging.TagLoggerFactory"));
        String noDots = "abcdefghijklmnopqrstuvwxyz0123";
        // A 30-character name with no dots keeps its last 22 characters behind a *, giving 23 in
        // all.
        assertEquals("*" + noDots.substring(8), TagLoggerFactory.truncateTag(noDots));
        assertEquals("null", TagLoggerFactory.truncateTag(null));
        ILoggerFactory factory = new TagLoggerFactory();
        // Both names are 24 characters and differ only in their packages, and the factory hands
        // back one instance for both.
        assertSame(factory.getLogger("a.b.TagLoggerFactory1234"), factory.getLogger("x.y.TagLoggerFactory1234"));
    }
}
