/*
 * Hands out one shared TagLoggerFactory through a singleton, together with that factory's class
 * name.
 */
package logging;

import org.slf4j.ILoggerFactory;

/**
 * This class is a provider of the {@link ILoggerFactory}.
 */
public class LoggerProvider {

    public static String VERSION = "1.6.99";
    /**
     * The instance, and with it the factory, is created when the class loads, so every caller
     * shares the same factory and its cached loggers.
     */
    private static final LoggerProvider INSTANCE = new LoggerProvider();
    private static final String FACTORY_NAME = TagLoggerFactory.class.getName();
    private final ILoggerFactory factory = new TagLoggerFactory();

    private LoggerProvider() {}

    public static LoggerProvider getInstance() {
        return INSTANCE;
    }

    public ILoggerFactory getLoggerFactory() {
        return factory;
    }

    public String getFactoryName() {
        return FACTORY_NAME;
    }
}
