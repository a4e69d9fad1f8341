package com.brabevel.core.dependencyinjection;

/**
 * Unchecked, so injection failures need no throws clause.
 */
public class InjectionException extends RuntimeException {
    /**
     * Fixed so serialized instances still load; changing it makes earlier streams fail to
     * deserialize.
     */
    private static final long serialVersionUID = -8116358973899708482L;

    /** Constructor. */
    public InjectionException() {
        super();
    }

    /**
     * Constructor with a reason.
     *
     * @param message Reason of the exception.
     */
    public InjectionException(final String message) {
        super(message);
    }

    /**
     * Constructor with a trigger.
     *
     * @param cause Which caused this exception.
     */
    public InjectionException(final Throwable cause) {
        super(cause);
    }

    /**
     * Constructor with a reason and trigger.
     *
     * @param message Reason of the exception.
     * @param cause Which caused this exception.
     */
    public InjectionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
