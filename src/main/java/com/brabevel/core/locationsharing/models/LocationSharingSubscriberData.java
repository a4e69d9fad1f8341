/*
 * Mutable record of one subscription result: a token, the identifier pairs it covers and an expiry
 * timestamp. The list is stored and returned by reference, so changes made to the list obtained
 * from getSubscribers show up in this record.
 */
package com.brabevel.core.locationsharing.models;

import java.util.List;

public class LocationSharingSubscriberData
{
    String token;
    List<IdentifierPair> subscribers;
    long expiryTimestamp;

    public LocationSharingSubscriberData(String token, List<IdentifierPair> subscribers, long expiryTimestamp) {
        this.token = token;
        this.subscribers = subscribers;
        this.expiryTimestamp = expiryTimestamp;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public List<IdentifierPair> getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(List<IdentifierPair> subscribers) {
        this.subscribers = subscribers;
    }

    public long getExpiryTimestamp() {
        return expiryTimestamp;
    }

    public void setExpiryTimestamp(long expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }
}
