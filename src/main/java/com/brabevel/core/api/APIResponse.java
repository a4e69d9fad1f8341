/*
 * Wraps a server reply as a status object plus an untyped body, with both fields mapped for Gson
 * by their JSON names. A reply counts as successful when its status code is in the 2xx range.
 */
package com.brabevel.core.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brabevel.ErrorResponse;

import java.io.Serializable;

public class APIResponse implements Serializable {

    @Expose
    @SerializedName("status")
    private ErrorResponse status  = new ErrorResponse();

    @Expose
    @SerializedName("body")
    private Object body;

    public ErrorResponse getStatus() {
        return status;
    }

    public void setStatus(ErrorResponse status) {
        this.status = status;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    /**
     * check if there was success or not
     * @return true if success otherwise false
     */
    public boolean isSuccessful() {
        // A null code counts as failure. Codes 200 to 299 count as success.
        return getStatus().code != null && getStatus().code >= 200 && getStatus().code < 300;
    }


}
