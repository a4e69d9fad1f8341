/*
 * Serializable holder for one map level's size, raster and tile URLs, data type, zoom levels and
 * title, plus venue, facility and level numbers. It is built from plain values or copied from
 * another instance. It expands its zoom levels into (zoom, [level, zoom×1000]) pairs and prints
 * its fields as a readable string.
 */
package com.brabevel;

import android.util.Pair;

import com.brabevel.core.dataaccess.models.DataType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class MapMetadata
        implements Serializable
{
    public Integer version;
    public Integer height;
    public Integer width;
    public String urlRasterLow;
    public String urlRaster;
    public String urlTiled;
    public DataType dataType;
    public List<Float> zoomLevels;
    public String levelTitle;
    // Compared by MapUpdateTask.isEqual; the version parsers leave them 0.
    public int venueId;
    public int facilityId;
    public int level;

    public MapMetadata(MapMetadata other)
    {
        this.version     = other.version;
        this.height      = other.height;
        this.width       = other.width;
        this.urlRasterLow     = other.urlRasterLow;
        this.urlRaster   = other.urlRaster;
        this.urlTiled    = other.urlTiled;
        this.dataType = other.dataType;
        // Only the reference is copied, so both objects share one zoomLevels list, and a change
        // made through either one shows in both.
        zoomLevels = other.zoomLevels;
        levelTitle = other.levelTitle;
        venueId = other.venueId;
        facilityId = other.facilityId;
        level = other.level;
    }

    /**
     * The level argument goes into each pair, not the field; a null list gives an empty result.
     * With level 2 and zoom levels [1.5, 2.0], the result is (1.5,[2,1500]) and (2.0,[2,2000]);
     * the int cast drops any fraction of zoom×1000.
     */
    public List<Pair<Float, List<Integer>>> getZoomPairs(int level) {
        if (zoomLevels == null) {
            return new ArrayList<>();
        }
        List<Pair<Float, List<Integer>>> zoomPairs = new ArrayList<>(zoomLevels.size());
        for (int i=0;i<zoomLevels.size();i++) {
            List<Integer> floors = new ArrayList<>();
            floors.add(level);
            floors.add((int)(zoomLevels.get(i)*1000));
            zoomPairs.add(Pair.create(zoomLevels.get(i), floors));
        }
        return zoomPairs;
    }

    public MapMetadata(Integer version, String levelTitle, Integer height, Integer width, String urlRasterLow, String urlRaster, String urlTiled, DataType dataType)
    {
        this.version     = version;
        this.height      = height;
        this.width       = width;
        this.urlRasterLow     = urlRasterLow;
        this.urlRaster   = urlRaster;
        this.urlTiled    = urlTiled;
        this.dataType = dataType;
        // Starts with an empty mutable list; venueId, facilityId and level keep the int default of
        // 0.
        zoomLevels = new ArrayList<>();
        this.levelTitle = levelTitle;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Map type ");
        builder.append(dataType.toString());
        builder.append(", version ");
        builder.append(version);
        builder.append(", height ");
        builder.append(height);
        builder.append(", width ");
        builder.append(width);
        builder.append(", urlRasterLow ");
        builder.append(urlRasterLow);
        builder.append(", urlRaster ");
        builder.append(urlRaster);
        builder.append(", urlTiled ");
        builder.append(urlTiled);
        builder.append(", zoomlevels : ");
        for (Float zoomLevel : zoomLevels) {
            builder.append(" ").append(zoomLevel).append(" ,");
        }
        // Removes the trailing comma after the last entry: zoom levels [1.0, 2.0] leave " 1.0 ,
        // 2.0 " before ", levelTitle".
        if (!zoomLevels.isEmpty()) { builder.deleteCharAt(builder.length() - 1); }
        builder.append(", levelTitle ").append(levelTitle);
        return builder.toString();
    }
}
