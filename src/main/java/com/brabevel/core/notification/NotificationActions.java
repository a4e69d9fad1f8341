package com.brabevel.core.notification;

/**
 * The action of a NotificationMessage.
 */
public enum NotificationActions {
    NONE
}
