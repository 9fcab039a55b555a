/*
 * Attaches a log4j appender to the logger SolsLevelingSystem/Admin and returns a thread-safe list
 * of every formatted message logged after the call. Appenders are never detached, so each capture
 * keeps collecting for the rest of the JVM.
 */
package com.pelnera.levelingsystem.game;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/** The admin audit log's lines (logger SolsLevelingSystem/Admin) from now on. */
final class AuditLog {
    private AuditLog() {
    }

    static List<String> capture() {
        List<String> lines = new CopyOnWriteArrayList<>();
        AbstractAppender appender = new AbstractAppender("audit", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        // Started before it is attached, because log4j skips appenders that have not been started.
        appender.start();
        ((Logger) LogManager.getLogger("SolsLevelingSystem/Admin")).addAppender(appender);
        return lines;
    }
}
