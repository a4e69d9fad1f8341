/*
 * Wraps a list of POIs and takes its name, type, search name and description from the first POI in
 * that list. If the list is empty, those fields stay null. getKeyForGroup builds the normalized
 * map key that PoiContainer uses.
 */
package com.brabevel.core.poi.models;

import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.utils.StringUtil;

import java.util.List;

public class PoiGroup {
    private final String TAG = PoiGroup.class.getSimpleName();


    private List<Poi> poiList;
    private String name;
    private String type;
    private String searchName;
    private String description;

    public PoiGroup(List<Poi> pois)
    {
        this.poiList = pois;
        initializeFields();
    }

    private void initializeFields()
    {
        // On an empty list, every getter except getPoiList returns null afterwards.
        if(poiList.isEmpty()) {
            Plog.v("Poi list is null or empty. Cannot initialize name and type.");
            return;
        }

        Poi poi = poiList.get(0);
        this.name = poi.getName();
        this.type = poi.getType();
        this.searchName = poi.getSearchName();
        this.description = poi.getDescription();
    }

    public List<Poi> getPoiList() {
        return poiList;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSearchName() {
        return searchName;
    }

    public String getKeyForGroup()
    {
        // Uses the same key format as the single-POI constructor of PoiContainer: normalized
        // search name, then a tab, then the normalized type.
        String key = StringUtil.removeSpaceDashUnderScoreAndUncapitalize(getSearchName()) + "\t" + StringUtil.removeSpaceDashUnderScoreAndUncapitalize(getType());
        return key;
    }

    public String getDescription() {
        return description;
    }
}
