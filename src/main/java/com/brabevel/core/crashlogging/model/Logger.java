/*
 * Pairs a logger identifier with its log lines; the constructor keeps the given array reference
 * uncopied.
 */
package com.brabevel.core.crashlogging.model;

/**
 * logger data model.
 */
@SuppressWarnings("unused")
public class Logger {

    private String loggerIdentifier;
    private String[] logs;

    public Logger (String loggerIdentifier, String[] logs) {
        this.loggerIdentifier = loggerIdentifier;
        this.logs = logs;
    }
}
