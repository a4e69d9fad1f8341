package com.brabevel.core.management.interfaces;

/**
 * Something that notifies listeners of type T.
 */
public interface Advertiser<T> {

    void addListener(T listener);

    void removeListener(T listener);
}
