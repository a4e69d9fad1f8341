/*
 * Holds POIs in two forms: a map from a normalized key to a list of POIs, and one flat list of
 * every POI. Most constructors fill the map from a single POI, a PoiGroup or a ready map, then
 * build the flat list from it. The two-argument constructor takes both forms as given, and copy()
 * uses it. getPoiGroupList turns each map entry back into a PoiGroup.
 */
package com.brabevel.core.poi.models;

import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PoiContainer
{
	private final String TAG = PoiContainer.class.getSimpleName();
    /*
        Members
     */
    private LinkedHashMap<String, List<Poi>> containedGroupedPois;
    private List<Poi> containedSinglePois;

    /**
     * Leaves both collections null, so getPoiList returns a new empty list, getPoiGroupList
     * returns an empty list and isContainerValid is false.
     */
    public PoiContainer() {
    }

    public PoiContainer(Poi singlePoi)
    {
        List<Poi> tempPois = new ArrayList<>();
        tempPois.add(singlePoi);
        // The key is the normalized search name, a tab, then the normalized type, in the same
        // format as PoiGroup.getKeyForGroup, so a single POI and a group of that POI get the same
        // key.
        String key = StringUtil.removeSpaceDashUnderScoreAndUncapitalize(singlePoi.getSearchName()) + "\t" + StringUtil.removeSpaceDashUnderScoreAndUncapitalize(singlePoi.getType());
        containedGroupedPois = new LinkedHashMap<>();
        containedGroupedPois.put(key, tempPois);
        initSinglePois();
    }

    public PoiContainer(PoiGroup group)
    {
        List<Poi> originalList = group.getPoiList();
        containedGroupedPois = new LinkedHashMap<>();
        // Stores the group's own list rather than a copy, so later changes to that list show up in
        // the map.
        containedGroupedPois.put(group.getKeyForGroup(), originalList);
        initSinglePois();
    }

    public PoiContainer(LinkedHashMap<String, List<Poi>> containedGroupedPois)
    {
        this.containedGroupedPois = containedGroupedPois;
        initSinglePois();
    }

    public PoiContainer(LinkedHashMap<String, List<Poi>> containedGroupedPois, List<Poi> containedSinglePois) {
        this.containedGroupedPois = containedGroupedPois;
        this.containedSinglePois = containedSinglePois;
    }

    /**
     * Follows the map's insertion order. A POI that sits in two lists is added twice.
     */
    private void initSinglePois()
    {
        containedSinglePois = new ArrayList<>();
        Collection<List<Poi>> poisCollection = containedGroupedPois.values();
        for(List<Poi> pois : poisCollection)
        {
            containedSinglePois.addAll(pois);
        }
    }

    public List<Poi> getPoiList()
    {
        if(containedSinglePois != null) {
            return containedSinglePois;
        }
        else {
            return new ArrayList<>();
        }
    }

    public List<PoiGroup> getPoiGroupList()
    {
        List<PoiGroup> poiGroupList = new ArrayList<>();
        if(containedGroupedPois == null) {
            return poiGroupList;
        }

        // according to poi type and search name, we can construct multiple poi groups
        for(Map.Entry<String, List<Poi>> entry : containedGroupedPois.entrySet())
        {
            List<Poi> pois = entry.getValue();
            // Each group takes its name, type, search name and description from the first POI in
            // the entry's list.
            poiGroupList.add(new PoiGroup(pois));
        }

        return poiGroupList;
    }

    public PoiContainer copy()
    {
        // The copy refers to the same map and list as this container, so changes made through one
        // are seen through the other.
        return new PoiContainer(this.containedGroupedPois, this.containedSinglePois);
    }

    public boolean isContainerValid()
    {
        return containedGroupedPois != null && !containedGroupedPois.isEmpty();
    }
}
