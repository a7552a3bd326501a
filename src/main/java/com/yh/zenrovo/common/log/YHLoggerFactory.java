/*
 * Builds one private Logback context in a static initializer, with a console appender and a
 * rolling file appender that share one pattern encoder. getLogger hands out loggers from that
 * context at INFO, wired to both appenders. The context is built here in code, apart from the one
 * SLF4J's LoggerFactory returns. Each component gets the context and is started before use, and
 * the file appender starts last, once its policy and encoder are set.
 */
package com.yh.zenrovo.common.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import java.nio.charset.StandardCharsets;

public class YHLoggerFactory {

    /**
     * Relative paths resolve against the process working directory.
     */
    private static final String logFilePath = "./logs/SC-Convert.log";
    private static final String logFilePattern = "./logs/SC-Convert-%d{yyyy-MM-dd}.%i.log.gz";

    private static final LoggerContext loggerContext;
    private static final RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender();
    private static final ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender();

    static {
        loggerContext = new LoggerContext();
        loggerContext.setName("YHLoggerContext");

        fileAppender.setContext(loggerContext);

        fileAppender.setFile(logFilePath);
        fileAppender.setName("SC-YHLogAppender");

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
        rollingPolicy.setFileNamePattern(logFilePattern);
        // Keeps 30 rolled periods; with the daily pattern that is about 30 days.
        rollingPolicy.setMaxHistory(30);
        rollingPolicy.setContext(loggerContext);
        rollingPolicy.setParent(fileAppender);

        // Also rolls within a day once the active file passes 10MB, which is why the pattern has
        // %i. For example, the third roll on one day gets index 2, and the file is gzipped because
        // of the .gz suffix.
        SizeAndTimeBasedFNATP<ILoggingEvent> timeBasedFNATP = new SizeAndTimeBasedFNATP<>();
        timeBasedFNATP.setMaxFileSize(FileSize.valueOf("10MB"));
        rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(timeBasedFNATP);
        // The policy is started before the appender that owns it.
        rollingPolicy.start();

        fileAppender.setRollingPolicy(rollingPolicy);

        // One encoder instance formats output for both appenders.
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();

        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{50} - %msg%n");
        encoder.setCharset(StandardCharsets.UTF_8);
        encoder.setContext(loggerContext);
        encoder.start();

        consoleAppender.setName("console");
        consoleAppender.setEncoder(encoder);
        consoleAppender.start();

        fileAppender.setEncoder(encoder);
        fileAppender.start();
    }

    public static <T> Logger getLogger(Class<T> clazz) {
        Logger logger = loggerContext.getLogger(clazz);

        // Each call resets the level to INFO and attaches both appenders again. Logback skips an
        // appender that is already attached, so repeated calls for one class don't duplicate
        // output.
        logger.setLevel(Level.INFO);

        logger.addAppender(fileAppender);
        logger.addAppender(consoleAppender);

        return logger;
    }
}
