package logging;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class is an implementation of the {@link ILoggerFactory} that shortens
 * tag names longer than 23 characters, which Android does not accept as log tags.
 */
class TagLoggerFactory implements ILoggerFactory {

    /**
     * Keyed by truncated tag, so different names that truncate alike share one logger.
     */
    private final ConcurrentMap<String, Logger> loggers = new ConcurrentHashMap<>();

    /** Maximum tagName length on Android is 23 characters. */
    private static String shortTag(String tag) {
        // Uses the last segment when it fits. Otherwise the last 22 characters are kept behind
        // '*'. For example, a 30-character tag with no period gives numToRemove 8, and '*' plus 22
        // characters makes 23.
        int tagLen = tag.length();
        int lastPeriodIndex = tag.lastIndexOf('.');
        if (lastPeriodIndex != -1) {
            int len = tagLen - (lastPeriodIndex + 1);
            if (len <= 23) {
                return tag.substring(lastPeriodIndex + 1);
            }
        }

        // Take elements off the left.
        int numToRemove = (tagLen - 23) + 1;
        return '*' + tag.substring(numToRemove);
    }

    /**
     * Truncate tagName fully qualified domain name.
     * @param tag String to truncate
     * @return tagName with package parts abbreviated.
     */
    static String truncateTag(String tag) {
        // A null name becomes the literal tag "null".
        if (tag == null) {
            return "null";
        }

        int tagLen = tag.length();
        if (tagLen <= 23) {
            return tag;
        }

        // Each package segment is cut to its first character, plus '*' when the segment is longer
        // than one character.
        int prefixPeriodIndex = 0;
        StringBuilder sb = new StringBuilder(26);
        int cnt = 0;
        while (true) {
            int periodIndex = tag.indexOf('.', prefixPeriodIndex);
            if (periodIndex == -1) {
                break;
            }

            char ch = tag.charAt(prefixPeriodIndex);
            sb.append(ch);
            if (periodIndex - prefixPeriodIndex > 1) {
                sb.append('*');
            }
            sb.append('.');
            prefixPeriodIndex = periodIndex + 1;

            // The prefix alone is already too long, so the loop stops early.
            cnt = sb.length();
            if (cnt > 23) {
                return shortTag(tag);
            }
        }

        // Tag doesn't have any periods.
        if (cnt == 0) {
            return shortTag(tag);
        }

        // For example, "com.example.logging.TagLoggerFactory" gives "c*.e*.l*." (9) plus 16, which
        // is 25. That exceeds 23, so shortTag returns "TagLoggerFactory".
        if (cnt + (tagLen - prefixPeriodIndex) <= 23) {
            sb.append(tag, prefixPeriodIndex, tagLen);
            return sb.toString();
        }

        return shortTag(tag);
    }

    @Override
    public Logger getLogger(String tagName) {
        String tag = truncateTag(tagName);
        Logger logger = loggers.get(tag);
        if (logger == null) {
            Logger newLogger = new AndroidLogger(tag);
            // putIfAbsent makes concurrent first calls for one tag return the same logger.
            logger = loggers.putIfAbsent(tag, newLogger);
            if (logger == null) {
                logger = newLogger;
            }
        }
        return logger;
    }
}
