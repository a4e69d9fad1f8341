/*
 * Enumerates the out, mid and in zoom levels, each with a text name, and maps a name or an ordinal
 * back to a constant.
 */
package com.brabevel.core.dataaccess.models.poi;

/**
 * Min/Max range allowed for displaying this POI
 */
public enum  ZoomLevel {

    out("out"),
    mid("mid"),
    in("in");

    private String zoomLevel;

    ZoomLevel(String name){
        zoomLevel = name;
    }

    public final String getName(){
        return zoomLevel;
    }

    /**
     * Renames the shared constant, changing getName and fromString for all users.
     */
    public final void setZoomLevel(final String zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public static ZoomLevel fromString(String text) {
        if (text != null) {
            for( ZoomLevel b : ZoomLevel.values()) {
                if (text.equalsIgnoreCase(b.zoomLevel)) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Unknown ordinals yield out, while fromString yields null.
     */
    public static ZoomLevel fromOrdinal(int ordinal) {
        for( ZoomLevel b : ZoomLevel.values()) {
            if( b.ordinal() == ordinal ) {
                return b;
            }
        }
        return out;
    }
}
