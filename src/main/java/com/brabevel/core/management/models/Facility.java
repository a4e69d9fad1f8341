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
 * Contains information about the facility to which the positioning data is related to
 */
public class Facility extends BaseDataModel<Facility> {

    /**
     * The unique identifier of the facility in Pointr's system
     */
    @SerializedName("facilityId")
    @Expose
    private int facilityId;

    /**
     * Gets the unique identifier of the facility in Pointr's system
     * @return the facility's identifier
     */
    public int getFacilityId() { return this.facilityId; }

    /**
     * Create a facility object with provided identifier
     * @param facilityIdentifier the identifier of the building's facility
     */
    public Facility(int facilityIdentifier){
        this.facilityId = facilityIdentifier;
    }

    /**
     * Check if facility has a valid facility number
     */
    public boolean isValid() {
        // Only the exact value -999 is treated as invalid; zero, negative numbers and every other
        // value pass.
        return facilityId != -999;
    }

    @Override
    public String toString(){
        String message = "Facility (" + facilityId + ")";
        return message;
    }

    /**
     * Equality depends on the identifier alone. Two Facility objects built separately for the same
     * id are equal, while null or an object of another type never is.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Facility){
            Facility other = (Facility) obj;
            return (this.getFacilityId() == other.getFacilityId());
        }
        return false;
    }

    /**
     * Copies this object with all the properties
     * @return a new instance of this with all the same values
     */
    public Facility copy(){
        // The copy has the same facilityId, so it equals the original but is a separate instance.
        return new Facility(this.facilityId);
    }

    /**
     * jsonObject parses straight into a Facility; the builder's own facilityId field is not used
     * by it.
     */
    public static class Builder extends BaseDataBuilder {

        /**
         * The unique identifier of the facility in Pointr's system
         */
        @SerializedName("facilityId")
        @Expose
        private int facilityId;

        /**
         * Gets the unique identifier of the facility in Pointr's system
         * @return the facility's identifier
         */
        public int getFacilityId(){ return this.facilityId; }

        /**
         * Sets the unique identifier of the facility in Pointr's system
         * @param facilityId the value to set
         */
        public void setFacilityId(int facilityId){ this.facilityId = facilityId; }

        @Override
        public BaseDataBuilder jsonObject(String json) {
            Gson gson = new Gson();
            // null, "" and "{}" are rejected before Gson runs, and objectToBeBuilt is left
            // unchanged. Any other input, including "{}" with surrounding spaces, goes on to Gson.
            if (json == null || json.equals("") || json.equals("{}")) {
                errorList.add(DataErrors.INVALID_DATA);
                Plog.e("Cannot parse Facility, data is empty");
                return this;
            }
            try {
                // A JSON object without the id key leaves facilityId at 0, which isValid still
                // accepts.
                objectToBeBuilt = gson.fromJson(json, Facility.class);
                Plog.v("Built Facility object ("+ objectToBeBuilt + ") from '" + json + "'");
            } catch (JsonParseException e) {
                // Malformed JSON is recorded as ERROR_JSON_FORMAT and any other failure as
                // INVALID_DATA. The builder is returned in every case, so callers must check
                // errorList rather than expect an exception.
                errorList.add(DataErrors.ERROR_JSON_FORMAT);
                Plog.e("Cannot parse Facility, data is not in Json format"+e.getMessage());
            }catch (Exception e){
                errorList.add(DataErrors.INVALID_DATA);
                Plog.e("Cannot parse Facility, exception occurred - "+e.getMessage());
            }
            return this;
        }
    }
}
