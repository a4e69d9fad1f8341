package com.brabevel.core.management.interfaces;

/**
 * A manager that PointrBase starts and stops.
 */
public interface PointrManager {

    void start();

    void stop();
}
