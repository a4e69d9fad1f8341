/*
 * A Throwable that carries a message plus a severity, either WARNING or CRITICAL, which getType
 * reads back.
 */
package com.brabevel.core.dataaccess.datamanager.models;

public class ErrorLog extends Throwable {
    public enum Type {
        WARNING,
        CRITICAL
    }

    private Type type;

    public ErrorLog(String message, Type type) {
        super(message);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
