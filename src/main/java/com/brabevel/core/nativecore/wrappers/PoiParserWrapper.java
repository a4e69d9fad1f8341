/*
 * Builds POI and portal lists from values fed in one call at a time during parsePoiJson. That
 * method empties any earlier results and then passes the JSON to parsePoiJson0, a native instance
 * method that receives this object. Keywords, search keywords, region points, extra data and
 * translations are shared scratch collections. Each "new" method gives its field a fresh
 * collection, and each "populate" method adds to it. populatePoiObject and populatePortalObject
 * take whatever collections are current at that moment. A populate call made before the matching
 * "new" call throws NullPointerException, because these fields start out null. Results are read
 * afterwards through the two getters.
 */
package com.brabevel.core.nativecore.wrappers;

import com.brabevel.MapRegion;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.dataaccess.models.poi.ZoomLevel;
import com.brabevel.core.positioning.model.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoiParserWrapper {
    /**
     * The two result lists are created here and never set to null. The other collections stay null
     * until their "new" method runs.
     */
    private List<Poi> poiArray = new ArrayList<>();
    private List<MapRegion> portalArray = new ArrayList<>();
    private List<String> keywords;
    private List<String> searchKeywords;
    private List<Location> absoluteRegion;
    private Map<String, Map<String, String>> translationMap;
    private Map<String, String> extraDataMap;

    public void populatePoiObject(final String originExternalId, final String externalId, final String title, final int originFacilityId, final int mapId, final int originId, final String subtitle, final String description, final String image, final String navigationArrow, final float x, final float y, final double lat, final double lon, final String zoomLevelOut, final String zoomLevelIn ) {
        // A null zoom string keeps the default, ZoomLevel.out or ZoomLevel.in. Otherwise
        // ZoomLevel.fromString decides the value.
        ZoomLevel zoomLevelOutEnum = ZoomLevel.out;
        ZoomLevel zoomLevelInEnum = ZoomLevel.in;

        if (zoomLevelOut != null) {
            zoomLevelOutEnum = ZoomLevel.fromString(zoomLevelOut);
        }

        if (zoomLevelIn != null) {
            zoomLevelInEnum = ZoomLevel.fromString(zoomLevelIn);
        }


        // The current collection fields are handed over as they stand. This method neither copies
        // nor resets them, so the caller decides when a fresh collection starts.
        final Poi poi = new Poi(title, x, y,lat,  lon, originId,
                originFacilityId, mapId,  subtitle,  description,  image, navigationArrow,
                this.keywords, searchKeywords, originExternalId,
                externalId, false, extraDataMap, absoluteRegion, translationMap, zoomLevelOutEnum, zoomLevelInEnum

        );

        poiArray.add(poi);
    }

    public void populatePortalObject(int originFacilityId, String originExternalId, String scale, int originId, int mapId, String title, int type, String subType, String keywords, int id, float x, float y, double lat, double lon, float x2, float y2, double lat2, double lon2){
        // The String parameter keywords hides the field, so this.keywords is needed to pass the
        // shared keyword list along with the raw keyword string.
        final MapRegion portal = new MapRegion(originExternalId, scale, originId, mapId, title,
                type, subType, keywords, this.keywords, originFacilityId, id, x, y, lat, lon, x2, y2, lat2, lon2);

        portalArray.add(portal);
    }

    public void newKeywordsList() {
        keywords = new ArrayList<>();
    }

    public void populateKeywords(final String keyword) { keywords.add(keyword); }

    public void newSearchKeywordsList(){
        searchKeywords = new ArrayList<>();
    }

    public void populateSearchKeywords(final String searchKeyword) { searchKeywords.add(searchKeyword); }

    public void newTranslations(){
        translationMap = new HashMap<>();
    }

    /**
     * Each call builds a new inner map, copied from the existing one for key t, adds the pair, and
     * stores it under t. Example: two calls for "de" with "title" and then "desc" leave
     * translationMap mapping "de" to a map holding both keys.
     */
    public void populateTranslations(final String t, final String translationKey, final String translationValue) {
        Map<String, String> m = translationMap.get(t);
        final Map<String,String> m2;

        if(m != null) {
            m2 = new HashMap<>(m);
        } else {
            m2 = new HashMap<>();
        }

        m2.put(translationKey, translationValue) ;
        translationMap.put(t, m2);
    }

    public void newRegion() {
        absoluteRegion = new ArrayList<>();
    }

    public void populateRegion(float x, float y, double lat, double lon, int floorId, int facilityId, int mapId) {
        absoluteRegion.add(new Location(x,y, lat, lon, floorId, facilityId, mapId));
    }

    public void newExtraData() {
        extraDataMap = new HashMap<>();
    }

    public void populateExtraData(final String key, final String value) { extraDataMap.put(key, value); }

    private native void parsePoiJson0(String json);

    /**
     * Empties the existing collections in place instead of replacing them. A list returned earlier
     * by a getter, or a collection held by a POI from an earlier parse, is emptied too. The null
     * checks cover fields whose "new" method has not run yet.
     */
    public void parsePoiJson(String json) {
        final List<?> poiArrayp  = poiArray;
        if (poiArrayp != null) {
            poiArray.clear();
        }

        final List<?> portalArrayp  = portalArray;
        if (portalArrayp != null) {
            portalArray.clear();
        }

        final List<?> keywordsp = keywords;
        if (keywordsp != null) {
            keywords.clear();
        }

        final List<?> searchKeywordsp = searchKeywords;
        if (searchKeywordsp != null) {
            searchKeywords.clear();
        }

        final List<?> absoluteRegionp = absoluteRegion;
        if (absoluteRegionp != null) {
            absoluteRegion.clear();
        }

        final Map<?,?> extraDatap = extraDataMap;
        if (extraDatap != null) {
            extraDataMap.clear();
        }

        final Map<?,?> translationMapp = translationMap;
        if(translationMapp != null) {
            translationMap.clear();
        }

        // The native parse starts only after every collection has been emptied, so results from an
        // earlier parse are never mixed in.
        parsePoiJson0(json);
    }

    /**
     * Returns the live list, not a copy. The next parsePoiJson call empties this same list.
     */
    public List<Poi> getPoiArray() {
        return poiArray;
    }

    public List<MapRegion> getPortalArray() {
        return portalArray;
    }

    static {
        System.loadLibrary("multiplatform");
    }
}
