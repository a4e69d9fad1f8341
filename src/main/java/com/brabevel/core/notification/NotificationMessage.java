/*
 * Gson-mapped holder for an alert text, an action and an internal flag, read and written through
 * plain getters and setters.
 */
package com.brabevel.core.notification;

import com.google.gson.annotations.SerializedName;

/**
 * A class that holds the notification message
 *
 */
@Deprecated
public class NotificationMessage {

    @SerializedName("alert")
    private String alert;

    @SerializedName("action")
    private NotificationActions action;

    @SerializedName("isInternal")
    private boolean isInternal;

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public NotificationActions getAction(){
        return action;
    }

    public void setAction(NotificationActions action){
        this.action = action;
    }

    public boolean isInternal() {
        return isInternal;
    }


    /**
     * This setter writes the isInternal flag that isInternal() returns and that maps to the JSON
     * key "isInternal".
     */
    public void setIsCustom(boolean isInternal){ this.isInternal = isInternal; }
}
