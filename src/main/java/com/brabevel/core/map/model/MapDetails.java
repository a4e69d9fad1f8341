package com.brabevel.core.map.model;

/**
 * Location of a map archive; read by Storage.extractAndSaveZipFile.
 */
public class MapDetails {

    private final String url;

    public MapDetails(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
