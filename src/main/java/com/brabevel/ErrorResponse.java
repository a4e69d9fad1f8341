package com.brabevel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Error response holding a code and an error message.
 */
public final class ErrorResponse {
    
    /**
     * Gson reads the JSON key "code"; the boxed Integer stays null when the key is absent.
     */
    @SerializedName("code")
	@Expose
    public Integer code;

    @SerializedName("errorMessage")
	@Expose
    public String errorMessage;
    
}
