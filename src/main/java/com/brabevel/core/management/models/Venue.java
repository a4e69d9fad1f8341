package com.brabevel.core.management.models;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brabevel.core.dataaccess.models.BaseDataBuilder;
import com.brabevel.core.dataaccess.models.BaseDataModel;
import com.brabevel.core.dataaccess.models.DataErrors;
import com.brabevel.core.nativecore.wrappers.Plog;

/**
 * Contains information about the venue to which the positioning data is related to
 */
public class Venue extends BaseDataModel<Venue> {

    /**
     * The unique identifier of the venue in Pointr's system
     */
    @SerializedName("VenueId")
    @Expose
    private int venueId;

    /**
     * Gets the unique identifier of the venue in Pointr's system
     * @return the venue's identifier
     */
    public int getVenueId() { return this.venueId; }

    /**
     * Creates a venue object with provided identifier
     * @param pointrIdentifier the identifier of the building's venue
     */
    public Venue(int pointrIdentifier){
        this.venueId = pointrIdentifier;
    }


    @Override
    public String toString(){
        String message = "Venue (" + venueId + ")";
        return message;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Venue){
            Venue other = (Venue) obj;
            // Equality depends on the identifier alone. null or an object of another type is never
            // equal.
            return (this.getVenueId() == other.getVenueId());
        }
        return false;
    }

    /**
     * Copies this object with all the properties
     * @return a new instance of this with all the same values
     */
    public Venue copy(){
        // The copy has the same venueId, so it equals the original but is a separate instance.
        return new Venue(this.venueId);
    }

    /**
     * jsonObject parses straight into a Venue; the builder's own venueId field is not used by it.
     */
    public static class Builder extends BaseDataBuilder {

        /**
         * The unique identifier of the venue in Pointr's system
         */
        @SerializedName("venueId")
        @Expose
        private int venueId;

        /**
         * Gets the unique identifier of the venue in Pointr's system
         * @return the venue's identifier
         */
        public int getVenueId(){ return this.venueId; }

        /**
         * Sets the unique identifier of the venue in Pointr's system
         * @param venueId the value to set
         */
        public void setVenueId(int venueId){ this.venueId = venueId; }

        @Override
        public BaseDataBuilder jsonObject(String json) {
            Gson gson = new Gson();
            // null, "" and "{}" are rejected before Gson runs, and objectToBeBuilt is left
            // unchanged.
            if (json == null || json.equals("") || json.equals("{}")) {
                errorList.add(DataErrors.INVALID_DATA);
                Plog.e("Cannot parse Venue, data is empty");
                return this;
            }
            try {
                // A JSON object without the id key leaves venueId at 0 instead of failing.
                objectToBeBuilt = gson.fromJson(json, Venue.class);
                Plog.v("Built Venue object ("+ objectToBeBuilt + ") from '" + json + "'");
            } catch (JsonParseException e) {
                // Parse errors are recorded in errorList and the builder is still returned, so
                // callers must check errorList.
                errorList.add(DataErrors.ERROR_JSON_FORMAT);
                Plog.e("Cannot parse Venue, data is not in Json format"+e.getMessage());
            }catch (Exception e){
                errorList.add(DataErrors.INVALID_DATA);
                Plog.e("Cannot parse Venue, exception occurred - "+e.getMessage());
            }
            return this;
        }
    }
}
