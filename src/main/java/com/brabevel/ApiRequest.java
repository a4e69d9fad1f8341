/*
 * Holds the pieces of one HTTP call: a url, an optional body, the HTTP method, a task type and a
 * numeric request id. The constructors differ only in how the url is formed: three store it
 * unchanged, one appends facility query parameters, and one joins a relative path to the base url
 * from the current core configuration before adding venue and facility parameters. Two requests
 * are equal when all five fields match, and hashCode mixes the same fields, so requests behave
 * consistently as map keys or set members.
 */
package com.brabevel;

import com.brabevel.core.api.ApiTypes;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;

public class ApiRequest {
    private static String tag = ApiRequest.class.getSimpleName();
    public String url;
    public String body;
    ApiTypes.HttpMethodType method;
    ApiTypes.HttpTaskType taskType;
    /**
     * Stays 0 unless the five-argument constructor sets it; it takes part in equals and hashCode,
     * so otherwise identical requests with different ids are distinct.
     */
    int requestId;

    public ApiRequest(String url, String body, ApiTypes.HttpMethodType method, ApiTypes.HttpTaskType taskType) {
        this.url = url;
        this.body = body;
        this.method = method;
        this.taskType = taskType;
    }

    public ApiRequest(String url, String body, ApiTypes.HttpMethodType method, ApiTypes.HttpTaskType taskType,
                      int requestId) {
        this.url = url;
        this.body = body;
        this.method = method;
        this.taskType = taskType;
        this.requestId = requestId;
    }

    public ApiRequest(String url, ApiTypes.HttpMethodType method, ApiTypes.HttpTaskType taskType) {
        this.url = url;
        this.method = method;
        this.taskType = taskType;
    }

    public ApiRequest(String url, Integer facilityId, String body,
                      ApiTypes.HttpMethodType method, ApiTypes.HttpTaskType taskType) {
        String parameters = (facilityId != null)
                ? "?facilityInternalIdentifier=" + facilityId + "&" + "facilityId=" + facilityId
                : "";
        // A null url skips the edits and is stored as null.
        if (url != null) {
            if (url.charAt(url.length() - 1) == '/')
                url = url.substring(0, url.length() - 1);

            url += parameters;
        }
        this.url = url;
        this.body = body;
        this.method = method;
        this.taskType = taskType;
    }

    // Builds the full url from the configured base url, appending venue and facility query parameters
    public ApiRequest(String url, Venue venue, Facility facility,
                      String body, ApiTypes.HttpMethodType method, ApiTypes.HttpTaskType taskType) {
        // Each early return leaves every field at its default (null, and 0 for requestId), so the
        // caller gets an empty request rather than an exception.
        if (url == null) {
            Plog.w("API parameter cannot be nil, please revise usage.");
            return;
        }

        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();

        if (configurationManager == null) {
            Plog.w("Configuration manager is null, cannot find base url to create APIRequest.");
            return;
        }

        CoreConfiguration coreConfiguration = configurationManager.getCurrentConfiguration();

        if (coreConfiguration == null) {
            Plog.e("Core configuration is not available, cannot find the url to create APIRequest.");
            return ;
        }

        // Dropping one leading slash here and one trailing slash from the base means the join
        // below puts exactly one slash between them.
        if (url.charAt(0) == '/')
            url = url.substring(1);

        String baseUrl = coreConfiguration.getSdkConfiguration().getBaseUrl();

        if (baseUrl.charAt(baseUrl.length() - 1) == '/')
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);

        baseUrl += "/" + url;

        char seperator = '?'; // set default value to ?

        if (baseUrl.contains("?")) {
            seperator = '&';
        }

        if (venue != null) {
            baseUrl += seperator;
            baseUrl += "venueInternalIdentifier=" + venue.getVenueId();

            if (facility != null) {
                baseUrl += "&";
                baseUrl += "facilityInternalIdentifier=" + facility.getFacilityId();
                baseUrl += "&";
                baseUrl += "facilityId=" + facility.getFacilityId();
            }
        } else if (facility != null) {
            baseUrl += seperator;
            baseUrl += "facilityInternalIdentifier=" + facility.getFacilityId();
            baseUrl += "&";
            baseUrl += "facilityId=" + facility.getFacilityId();
        }

        // Every space is removed, including ones inside path segments or query values, rather than
        // being percent-encoded.
        if (baseUrl.contains(" ")) {
            Plog.w("URL should not contain space, will clean");
            baseUrl = baseUrl.replace(" ", "");
        }

        this.url = baseUrl;
        this.body = body;
        this.method = method;
        this.taskType = taskType;
    }

    public ApiRequest() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApiRequest that = (ApiRequest) o;

        if (requestId != that.requestId) return false;
        // Strings are compared by content, with two nulls counting as equal; method and taskType
        // are compared by identity.
        if (url != null ? !url.equals(that.url) : that.url != null) return false;
        if (body != null ? !body.equals(that.body) : that.body != null) return false;
        if (method != that.method) return false;
        return taskType == that.taskType;

    }

    @Override
    public int hashCode() {
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + (body != null ? body.hashCode() : 0);
        result = 31 * result + (method != null ? method.hashCode() : 0);
        result = 31 * result + (taskType != null ? taskType.hashCode() : 0);
        result = 31 * result + requestId;
        return result;
    }
}
