package com.brabevel.core.positioning.geofencing.interfaces;

import com.brabevel.core.management.models.Facility;

/**
 * Receives facility entry and exit events. Each callback gets the facility whose region was
 * crossed.
 */
public interface GeofenceManagementListener
{
     /**
     * Callback to notify user about facility exit.
     * @param facility that has been exited.
     */
    void onExitRegion(Facility facility);

    /**
     * Callback to notify user about facility entry.
     * @param facility that has been entered.
     */
    void onEnterRegion(Facility facility);
}
