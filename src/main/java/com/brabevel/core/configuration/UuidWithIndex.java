/*
 * Pairs a UUID string with an index string as a serializable Gson-mapped value, using public
 * fields and no validation.
 */
package com.brabevel.core.configuration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UuidWithIndex implements Serializable{

    /**
     * The index
     */
    @Expose @SerializedName("index")
    public String index;

    /**
     * The uuid
     */
    @Expose @SerializedName("uuid")
    public String uuid;



    /***************************************************************************
     * Methods for toString
     **************************************************************************/

    @Override
    public String toString() {
        // A null field prints as "null", and the index prints exactly as stored text.
        return  "UUID "+" "+uuid+" with index "+index;
    }
}
