/*
 * Mutable holder that pairs an external identifier with an internal one; nothing here links,
 * checks or compares the two strings.
 */
package com.brabevel.core.locationsharing.models;

public class IdentifierPair
{
    String externalIdentifier;
    String internalIdentifier;

    /**
     * Either value may be null; both are stored exactly as given and can be replaced later through
     * the setters.
     */
    public IdentifierPair(String externalIdentifier, String internalIdentifier) {
        this.externalIdentifier = externalIdentifier;
        this.internalIdentifier = internalIdentifier;
    }

    public String getExternalIdentifier() {
        return externalIdentifier;
    }

    public void setExternalIdentifier(String externalIdentifier) {
        this.externalIdentifier = externalIdentifier;
    }

    public String getInternalIdentifier() {
        return internalIdentifier;
    }

    public void setInternalIdentifier(String internalIdentifier) {
        this.internalIdentifier = internalIdentifier;
    }
}
