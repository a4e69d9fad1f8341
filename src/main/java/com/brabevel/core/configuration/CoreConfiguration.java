/*
 * Holds the SDK's configuration as thirteen optional per-module sections, parsed from JSON by the
 * nested Builder through Gson and checked for a usable SDK section. A parsed instance can take in
 * another through merge, which folds in only the sections the other side has, or be overwritten
 * wholesale by replace, while copy yields a new instance built from each section's own copy().
 * mapToCoreConfiguration hands the instance to ObjectFactory under its class, and resolveVenue and
 * resolveFacility turn the venue and facility identifiers into model objects. When the Builder's
 * shouldFillDefaults flag is set before jsonObject runs, every section type is created through its
 * own InstanceCreator, so values present in the JSON overlay whatever those creators set.
 */
package com.brabevel.core.configuration;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.brabevel.PrimitiveTypeAdapters;
import com.brabevel.core.dataaccess.models.BaseDataBuilder;
import com.brabevel.core.dataaccess.models.BaseDataModel;
import com.brabevel.core.dataaccess.models.DataErrors;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.lang.reflect.Type;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Root configuration object; every section field may be null, so each method that reads a section
 * checks it first, and sdkConfiguration is the one section the Builder requires to be present and
 * valid.
 */
@Singleton
public class CoreConfiguration extends BaseDataModel<CoreConfiguration> {

    /**
     * Each field is read from the JSON key named in its SerializedName, so renaming a Java field
     * does not change the accepted JSON, while changing the key breaks existing payloads.
     */
    @SerializedName(value = "venueConfiguration")
    @com.google.gson.annotations.Expose
    private VenueConfiguration venueConfiguration;
    @SerializedName(value = "facilityConfiguration")
    @com.google.gson.annotations.Expose
    private FacilityConfiguration facilityConfiguration;
    @SerializedName(value = "sdkConfiguration")
    @com.google.gson.annotations.Expose
    private SdkConfiguration sdkConfiguration;
    @SerializedName(value = "dataManagerConfiguration")
    @com.google.gson.annotations.Expose
    private DataManagerConfiguration dataManagerConfiguration;
    /**
     * The Java name geofenceManagerConfig differs from its JSON key geofenceManagerConfiguration;
     * the key, not the field name, is what Gson matches.
     */
    @SerializedName(value = "geofenceManagerConfiguration")
    @com.google.gson.annotations.Expose
    private GeofenceManagerConfiguration geofenceManagerConfig;
    @SerializedName(value = "locationSharingConfiguration")
    @com.google.gson.annotations.Expose
    private LocationSharingConfiguration locationSharingConfiguration;
    @SerializedName(value = "networkConfiguration")
    @com.google.gson.annotations.Expose
    private NetworkConfiguration networkConfiguration;
    @SerializedName(value = "pathManagerConfiguration")
    @com.google.gson.annotations.Expose
    private PathManagerConfiguration pathManagerConfiguration;
    @SerializedName(value = "poiManagerConfiguration")
    @com.google.gson.annotations.Expose
    private PoiManagerConfiguration poiManagerConfiguration;
    @SerializedName(value = "positionManagerConfiguration")
    @com.google.gson.annotations.Expose
    private PositionManagerConfiguration positionManagerConfiguration;
    @SerializedName(value = "pushManagerConfiguration")
    @com.google.gson.annotations.Expose
    private PushManagerConfiguration pushManagerConfiguration;
    @SerializedName(value = "userInterfaceConfiguration")
    @com.google.gson.annotations.Expose
    private UserInterfaceConfiguration userInterfaceConfiguration;
    @SerializedName(value = "userManagerConfiguration")
    @com.google.gson.annotations.Expose
    private UserManagerConfiguration userManagerConfiguration;

    /**
     * Leaves every section null; copy() relies on this and then fills each section itself.
     */
    public CoreConfiguration() {
    }

    /**
     * With createInstances true, each section except facilityConfiguration is pre-created through
     * its InstanceCreator; with false this behaves like the no-argument constructor.
     */
    public CoreConfiguration(boolean createInstances) {

        if (createInstances) createModuleConfigurationInstances();
    }



    /**
     * Getters return the stored section object itself, so changes a caller makes to it are seen by
     * this configuration.
     */
    public SdkConfiguration getSdkConfiguration() {
        return sdkConfiguration;
    }

    public VenueConfiguration getVenueConfiguration() {
        return venueConfiguration;
    }

    public FacilityConfiguration getFacilityConfiguration() {
        return facilityConfiguration;
    }

    public DataManagerConfiguration getDataManagerConfiguration() {
        return dataManagerConfiguration;
    }

    public GeofenceManagerConfiguration getGeofenceManagerConfig() {
        return geofenceManagerConfig;
    }

    public LocationSharingConfiguration getLocationSharingConfiguration() {
        return locationSharingConfiguration;
    }

    public NetworkConfiguration getNetworkConfiguration() {
        return networkConfiguration;
    }

    public PathManagerConfiguration getPathManagerConfiguration() {
        return pathManagerConfiguration;
    }

    public PoiManagerConfiguration getPoiManagerConfiguration() {
        return poiManagerConfiguration;
    }

    /**
     * Named getPositionManagerConfig although the field and JSON key use the longer
     * positionManagerConfiguration name.
     */
    public PositionManagerConfiguration getPositionManagerConfig() {
        return positionManagerConfiguration;
    }

    public PushManagerConfiguration getPushManagerConfiguration() {
        return pushManagerConfiguration;
    }

    public UserInterfaceConfiguration getUserInterfaceConfiguration() {
        return userInterfaceConfiguration;
    }

    public UserManagerConfiguration getUserManagerConfiguration() {
        return userManagerConfiguration;
    }

    /**
     * No null check: passing null clears the section, after which resolveVenue returns null.
     */
    public void setVenueConfiguration(VenueConfiguration venueConfiguration) {
        this.venueConfiguration = venueConfiguration;
    }

    /**
     * Passing null clears the section, after which resolveFacility returns null.
     */
    public void setFacilityConfiguration(FacilityConfiguration facilityConfiguration) {
        this.facilityConfiguration = facilityConfiguration;
    }

    @Override
    public String toString() {

        // Only the sdk, venue, facility, network, position and geofence sections are printed, each
        // followed by a newline; null sections are skipped, so a configuration with all six null
        // prints as an empty string.
        String configData = "";
        if (sdkConfiguration != null) configData += sdkConfiguration.toString() + "\n";
        if (venueConfiguration != null) configData += venueConfiguration.toString() + "\n";
        if (facilityConfiguration != null) configData += facilityConfiguration.toString() + "\n";
        if (networkConfiguration != null) configData += networkConfiguration.toString() + "\n";
        if (positionManagerConfiguration != null) configData += positionManagerConfiguration.toString() + "\n";
        if (geofenceManagerConfig != null) configData += geofenceManagerConfig.toString() + "\n";

        return configData;
    }

    @Override
    public int hashCode()
    {
        // sdkConfiguration is left out of the hash, in step with equals, which also ignores it;
        // two configurations differing only in their SDK section therefore compare equal and hash
        // alike.
        return new HashCodeBuilder()
                .append(venueConfiguration)
                .append(facilityConfiguration)
                .append(dataManagerConfiguration)
                .append(geofenceManagerConfig)
                .append(locationSharingConfiguration)
                .append(networkConfiguration)
                .append(pathManagerConfiguration)
                .append(poiManagerConfiguration)
                .append(positionManagerConfiguration)
                .append(pushManagerConfiguration)
                .append(userInterfaceConfiguration)
                .append(userManagerConfiguration)
                .toHashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Same-reference check first as a shortcut; anything not a CoreConfiguration, including
        // null, is unequal.
        if (obj == this) return true;
        if ((obj instanceof CoreConfiguration) == false) return false;
        CoreConfiguration rhs = ((CoreConfiguration) obj);
        // Compares the twelve non-SDK sections pairwise through each section's own equals, with
        // two nulls counting as equal.
        return new EqualsBuilder()
                .append(this.venueConfiguration, rhs.venueConfiguration)
                .append(this.facilityConfiguration, rhs.facilityConfiguration)
                .append(this.dataManagerConfiguration, rhs.dataManagerConfiguration)
                .append(this.geofenceManagerConfig, rhs.geofenceManagerConfig)
                .append(this.locationSharingConfiguration, rhs.locationSharingConfiguration)
                .append(this.networkConfiguration, rhs.networkConfiguration)
                .append(this.pathManagerConfiguration, rhs.pathManagerConfiguration)
                .append(this.poiManagerConfiguration, rhs.poiManagerConfiguration)
                .append(this.positionManagerConfiguration, rhs.positionManagerConfiguration)
                .append(this.pushManagerConfiguration, rhs.pushManagerConfiguration)
                .append(this.userInterfaceConfiguration, rhs.userInterfaceConfiguration)
                .append(this.userManagerConfiguration, rhs.userManagerConfiguration)
                .isEquals();
    }

    public CoreConfiguration mapToCoreConfiguration()
    {
        // Logs the toString form before registering, so the log shows only the six sections
        // toString prints.
        Plog.v("Mapping to core configuration - " + this.toString());

        // Passes this exact instance to ObjectFactory under CoreConfiguration.class; the method
        // then returns this so the call can be chained after build().
        ObjectFactory.mapClassToObject(CoreConfiguration.class, this);

        return this;
    }

    public void merge(CoreConfiguration configurationToMerge)
    {
        // A null argument leaves this configuration untouched.
        if(configurationToMerge == null) return;

        // Each section follows the same rule: a null incoming section is ignored, an incoming
        // section is merged into an existing one through that section's merge, and when this side
        // has none the incoming object itself is adopted. Example: if this has a network section
        // and the argument has network and poi sections, network is merged field by field and the
        // argument's poi object becomes this configuration's poi section, shared by both.
        if (configurationToMerge.sdkConfiguration != null)
        {
            if (this.sdkConfiguration != null)
                this.sdkConfiguration.merge(configurationToMerge.sdkConfiguration);
            else
                this.sdkConfiguration = configurationToMerge.sdkConfiguration;
        }
        if (configurationToMerge.venueConfiguration != null)
        {
            if (this.venueConfiguration != null)
                this.venueConfiguration.merge(configurationToMerge.venueConfiguration);
            else
                this.venueConfiguration = configurationToMerge.venueConfiguration;
        }
        if (configurationToMerge.facilityConfiguration != null)
        {
            if (this.facilityConfiguration != null)
                this.facilityConfiguration.merge(configurationToMerge.facilityConfiguration);
            else
                this.facilityConfiguration = configurationToMerge.facilityConfiguration;
        }
        if (configurationToMerge.dataManagerConfiguration != null)
        {
            if (this.dataManagerConfiguration != null)
                this.dataManagerConfiguration.merge(configurationToMerge.dataManagerConfiguration);
            else
                this.dataManagerConfiguration = configurationToMerge.dataManagerConfiguration;
        }
        if (configurationToMerge.geofenceManagerConfig != null)
        {
            if (this.geofenceManagerConfig != null)
                this.geofenceManagerConfig.merge(configurationToMerge.geofenceManagerConfig);
            else
                this.geofenceManagerConfig = configurationToMerge.geofenceManagerConfig;
        }
        if (configurationToMerge.locationSharingConfiguration != null)
        {
            if (this.locationSharingConfiguration != null)
                this.locationSharingConfiguration.merge(configurationToMerge.locationSharingConfiguration);
            else
                this.locationSharingConfiguration = configurationToMerge.locationSharingConfiguration;
        }
        if (configurationToMerge.networkConfiguration != null)
        {
            if (this.networkConfiguration != null)
                this.networkConfiguration.merge(configurationToMerge.networkConfiguration);
            else
                this.networkConfiguration = configurationToMerge.networkConfiguration;
        }
        if (configurationToMerge.pathManagerConfiguration != null)
        {
            if (this.pathManagerConfiguration != null)
                this.pathManagerConfiguration.merge(configurationToMerge.pathManagerConfiguration);
            else
                this.pathManagerConfiguration = configurationToMerge.pathManagerConfiguration;
        }
        if (configurationToMerge.poiManagerConfiguration != null)
        {
            if (this.poiManagerConfiguration != null)
                this.poiManagerConfiguration.merge(configurationToMerge.poiManagerConfiguration);
            else
                this.poiManagerConfiguration = configurationToMerge.poiManagerConfiguration;
        }
        if (configurationToMerge.positionManagerConfiguration != null)
        {
            if (this.positionManagerConfiguration != null)
                this.positionManagerConfiguration.merge(configurationToMerge.positionManagerConfiguration);
            else
                this.positionManagerConfiguration = configurationToMerge.positionManagerConfiguration;
        }
        if (configurationToMerge.pushManagerConfiguration != null)
        {
            if (this.pushManagerConfiguration != null)
                this.pushManagerConfiguration.merge(configurationToMerge.pushManagerConfiguration);
            else
                this.pushManagerConfiguration = configurationToMerge.pushManagerConfiguration;
        }
        if (configurationToMerge.userInterfaceConfiguration != null)
        {
            if (this.userInterfaceConfiguration != null)
                this.userInterfaceConfiguration.merge(configurationToMerge.userInterfaceConfiguration);
            else
                this.userInterfaceConfiguration = configurationToMerge.userInterfaceConfiguration;
        }
        if (configurationToMerge.userManagerConfiguration != null)
        {
            if (this.userManagerConfiguration != null)
                this.userManagerConfiguration.merge(configurationToMerge.userManagerConfiguration);
            else
                this.userManagerConfiguration = configurationToMerge.userManagerConfiguration;
        }
    }

    /**
     * Parcelable creator used by Android to rebuild the object; createFromParcel does not read
     * fields here but delegates the whole Parcel to ObjectFactory.newObject.
     */
    public static final Parcelable.Creator<CoreConfiguration> CREATOR = new Parcelable.Creator<CoreConfiguration>() {
        @Override
        public CoreConfiguration createFromParcel(Parcel in)
        {
            return ObjectFactory.newObject(CoreConfiguration.class, in);
        }
        @Override
        public CoreConfiguration[] newArray(int size)
        {
            // Returns an array of the requested size with every slot null, as the Parcelable
            // contract expects.
            return new CoreConfiguration[size];
        }
    };

    /**
     * Builds a new instance whose sections come from each section's copy(); null sections stay
     * null. How deep each copy goes is decided by the section classes.
     */
    public CoreConfiguration copy()
    {
        CoreConfiguration copy = new CoreConfiguration();

        copy.sdkConfiguration = sdkConfiguration != null ? sdkConfiguration.copy() : null;
        copy.venueConfiguration = venueConfiguration != null ? venueConfiguration.copy() : null;
        copy.facilityConfiguration = facilityConfiguration != null ? facilityConfiguration.copy() : null;
        copy.dataManagerConfiguration = dataManagerConfiguration != null ? dataManagerConfiguration.copy() : null;
        copy.geofenceManagerConfig = geofenceManagerConfig != null ? geofenceManagerConfig.copy() : null;
        copy.locationSharingConfiguration = locationSharingConfiguration != null ? locationSharingConfiguration.copy() : null;
        copy.networkConfiguration = networkConfiguration != null ? networkConfiguration.copy() : null;
        copy.pathManagerConfiguration = pathManagerConfiguration != null ? pathManagerConfiguration.copy() : null;
        copy.poiManagerConfiguration = poiManagerConfiguration != null ? poiManagerConfiguration.copy() : null;
        copy.positionManagerConfiguration = positionManagerConfiguration != null ? positionManagerConfiguration.copy() : null;
        copy.pushManagerConfiguration = pushManagerConfiguration != null ? pushManagerConfiguration.copy() : null;
        copy.userInterfaceConfiguration = userInterfaceConfiguration != null ? userInterfaceConfiguration.copy() : null;
        copy.userManagerConfiguration = userManagerConfiguration != null ? userManagerConfiguration.copy() : null;

        return copy;
    }


    /**
     * Unlike merge, this assigns every section reference, so a null section in newObject clears
     * the matching section here, and both objects then share the same section instances; a null
     * newObject throws NullPointerException at the first line.
     */
    public void replace(CoreConfiguration newObject) {
        sdkConfiguration = newObject.sdkConfiguration;
        venueConfiguration = newObject.venueConfiguration;
        facilityConfiguration = newObject.facilityConfiguration;
        dataManagerConfiguration = newObject.dataManagerConfiguration;
        geofenceManagerConfig = newObject.geofenceManagerConfig;
        locationSharingConfiguration = newObject.locationSharingConfiguration;
        networkConfiguration = newObject.networkConfiguration;
        pathManagerConfiguration = newObject.pathManagerConfiguration;
        poiManagerConfiguration = newObject.poiManagerConfiguration;
        positionManagerConfiguration = newObject.positionManagerConfiguration;
        pushManagerConfiguration = newObject.pushManagerConfiguration;
        userInterfaceConfiguration = newObject.userInterfaceConfiguration;
        userManagerConfiguration = newObject.userManagerConfiguration;
    }

    /**
     * Called only when the createInstances constructor flag is true; facilityConfiguration is not
     * among the sections created here and stays null until set or parsed.
     */
    private void createModuleConfigurationInstances()
    {
        venueConfiguration = new VenueConfiguration.VenueConfigurationInstanceCreator().createInstance(VenueConfiguration.class);
        sdkConfiguration = new SdkConfiguration.SdkConfigurationInstanceCreator().createInstance(SdkConfiguration.class);
        dataManagerConfiguration = new DataManagerConfiguration.DataManagerConfigurationInstanceCreator().createInstance(DataManagerConfiguration.class);
        geofenceManagerConfig = new GeofenceManagerConfiguration.GeofenceManagerConfigurationInstanceCreator().createInstance(GeofenceManagerConfiguration.class);
        locationSharingConfiguration = new LocationSharingConfiguration.LocationSharingConfigurationInstanceCreator().createInstance(LocationSharingConfiguration.class);
        networkConfiguration = new NetworkConfiguration.NetworkConfigurationInstanceCreator().createInstance(NetworkConfiguration.class);
        pathManagerConfiguration = new PathManagerConfiguration.PathManagerConfigurationInstanceCreator().createInstance(PathManagerConfiguration.class);
        poiManagerConfiguration = new PoiManagerConfiguration.PoiManagerConfigurationInstanceCreator().createInstance(PoiManagerConfiguration.class);
        positionManagerConfiguration = new PositionManagerConfiguration.PositionManagerConfigurationInstanceCreator().createInstance(PositionManagerConfiguration.class);
        pushManagerConfiguration = new PushManagerConfiguration.PushManagerConfigurationInstanceCreator().createInstance(PushManagerConfiguration.class);
        userInterfaceConfiguration = new UserInterfaceConfiguration.UserInterfaceConfigurationInstanceCreator().createInstance(UserInterfaceConfiguration.class);
        userManagerConfiguration = new UserManagerConfiguration.UserManagerConfigurationInstanceCreator().createInstance(UserManagerConfiguration.class);
    }

    /**
     * Returns null when there is no venue section or its internal identifier is null; otherwise a
     * new Venue, for example identifier 12 gives new Venue(12).
     */
    public Venue resolveVenue()
          {
              Venue currentVenue = null;

              // The ternary guards the getter so a missing section yields a null identifier
              // instead of a NullPointerException.
              Integer venueId = getVenueConfiguration() != null ? getVenueConfiguration().getInternalIdentifier() : null;
              if(venueId != null)
              {
                  currentVenue = new Venue(venueId.intValue());
              }

              return currentVenue;
          }



    /**
     * Same pattern as resolveVenue: no facility section or a null identifier gives null, and
     * identifier 7 gives new Facility(7).
     */
    public Facility resolveFacility()
          {
              Facility currentFacility = null;

              Integer facilityId = getFacilityConfiguration() != null ? getFacilityConfiguration().getInternalIdentifier() : null;
              if(facilityId != null)
              {
                  currentFacility = new Facility(facilityId.intValue());
              }

              return currentFacility;
          }

    //region InstanceCreator for CoreConfiguration
    static class CoreConfigurationInstanceCreator implements InstanceCreator<CoreConfiguration> {
        /**
         * Captured once at construction and forwarded to the CoreConfiguration constructor for
         * every instance Gson asks for.
         */
        boolean shouldFillDefaults;

        public CoreConfigurationInstanceCreator(boolean shouldFillDefaults) {
            this.shouldFillDefaults = shouldFillDefaults;
        }

        /**
         * Gson calls this to obtain the root object before filling it from JSON, so with the flag
         * set, sections absent from the JSON keep the instances created by the constructor.
         */
        @Override
        public CoreConfiguration createInstance(Type type) {
            return new CoreConfiguration(shouldFillDefaults);
        }
    }
    //endregion

    public static class Builder extends BaseDataBuilder
    {
        /**
         * Read by jsonObject at parse time, so shouldFillDefaults must be called before jsonObject
         * for it to take effect.
         */
        private boolean shouldFillDefaults = false;

        @Override
        public Builder jsonObject(String jsonObject)
        {
            // The null check comes first so equals is never called on null; an exact "{}" or empty
            // string is rejected too, but whitespace-only input passes on to Gson.
            if (jsonObject == null || jsonObject.equals("{}") || TextUtils.isEmpty(jsonObject))
            {
                // Every failure path records an error in the inherited errorList and still returns
                // this, so callers can keep chaining and learn of problems only through the
                // builder's error handling.
                errorList.add(DataErrors.INVALID_DATA);
                Plog.e("Cannot parse configuration, data is empty");
                return this;
            }

            try
            {
                GsonBuilder gsonBuilder = new GsonBuilder();
                // The root creator is registered whatever the flag, so Gson always builds
                // CoreConfiguration through the constructor that takes shouldFillDefaults.
                gsonBuilder.registerTypeAdapter(CoreConfiguration.class, new CoreConfigurationInstanceCreator(shouldFillDefaults));
                // Registering a creator per section type makes Gson start each section present in
                // the JSON from its creator's instance instead of an empty one, so section fields
                // missing from the JSON keep the creator's values.
                if (shouldFillDefaults)
                {
                    gsonBuilder
                            .registerTypeAdapter(DataManagerConfiguration.class, new DataManagerConfiguration.DataManagerConfigurationInstanceCreator())
                            .registerTypeAdapter(VenueConfiguration.class, new VenueConfiguration.VenueConfigurationInstanceCreator())
                            .registerTypeAdapter(FacilityConfiguration.class, new FacilityConfiguration.FacilityConfigurationInstanceCreator())
                            .registerTypeAdapter(GeofenceManagerConfiguration.class, new GeofenceManagerConfiguration.GeofenceManagerConfigurationInstanceCreator())
                            .registerTypeAdapter(LocationSharingConfiguration.class, new LocationSharingConfiguration.LocationSharingConfigurationInstanceCreator())
                            .registerTypeAdapter(NetworkConfiguration.class, new NetworkConfiguration.NetworkConfigurationInstanceCreator())
                            .registerTypeAdapter(PathManagerConfiguration.class, new PathManagerConfiguration.PathManagerConfigurationInstanceCreator())
                            .registerTypeAdapter(PoiManagerConfiguration.class, new PoiManagerConfiguration.PoiManagerConfigurationInstanceCreator())
                            .registerTypeAdapter(PositionManagerConfiguration.class, new PositionManagerConfiguration.PositionManagerConfigurationInstanceCreator())
                            .registerTypeAdapter(PushManagerConfiguration.class, new PushManagerConfiguration.PushManagerConfigurationInstanceCreator())
                            .registerTypeAdapter(UserInterfaceConfiguration.class, new UserInterfaceConfiguration.UserInterfaceConfigurationInstanceCreator())
                            .registerTypeAdapter(UserManagerConfiguration.class, new UserManagerConfiguration.UserManagerConfigurationInstanceCreator())
                            .registerTypeAdapter(SdkConfiguration.class, new SdkConfiguration.SdkConfigurationInstanceCreator());

                }

                // Boxed and primitive boolean fields in every section are both read through
                // PrimitiveTypeAdapters.BOOLEAN_ADAPTER.
                Gson gson = gsonBuilder
                        .registerTypeAdapter(Boolean.class, PrimitiveTypeAdapters.BOOLEAN_ADAPTER)
                        .registerTypeAdapter(boolean.class, PrimitiveTypeAdapters.BOOLEAN_ADAPTER)
                        .create();
                // The parsed object is stored even when the SDK check below fails, so build() can
                // still hand back a configuration that has errors recorded.
                objectToBeBuilt = gson.fromJson(jsonObject, CoreConfiguration.class);

                // If the JSON text is the literal null, fromJson returns null and the next line
                // throws NullPointerException, which the generic catch turns into INVALID_DATA.
                CoreConfiguration result = (CoreConfiguration) objectToBeBuilt;

                // A missing SDK section or one whose isValid() is false marks the whole
                // configuration invalid, while the other sections stay parsed.
                if(result.getSdkConfiguration() == null || !result.getSdkConfiguration().isValid())
                {
                    errorList.add(DataErrors.INVALID_DATA);
                    Plog.e("Configuration is invalid, no valid SDK configuration found");
                }
            }

            catch (JsonParseException ex)
            {
                // Gson's syntax and parse errors extend JsonParseException, so malformed JSON is
                // reported as ERROR_JSON_FORMAT; this catch must stay before the general Exception
                // catch to be reached.
                errorList.add(DataErrors.ERROR_JSON_FORMAT);
                Plog.e("Cannot parse configuration, data is not in Json format - " + ex.getMessage());
            }
            catch (Exception ex)
            {
                // Any other failure, including one thrown by a section creator or by isValid(), is
                // reported as INVALID_DATA.
                errorList.add(DataErrors.INVALID_DATA);
                Plog.e("Cannot parse configuration, exception occurred - " + ex.getMessage());
            }

            return this;
        }

        @SuppressWarnings("unchecked")
        @Override
        public CoreConfiguration build()
        {
            // Runs the base builder's build step first, then returns whatever jsonObject stored,
            // cast to CoreConfiguration.
            super.build();

            return (CoreConfiguration) objectToBeBuilt;
        }

        /**
         * Returns this so it can be chained ahead of jsonObject, for example new
         * Builder().shouldFillDefaults(true).jsonObject(json).build().
         */
        public Builder shouldFillDefaults(boolean shouldFillDefaults){
            this.shouldFillDefaults = shouldFillDefaults;
            return this;
        }
    }
}
