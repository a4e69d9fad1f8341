package com.brabevel.core.map.model;

/**
 * How a path is drawn (UserInterfaceConfiguration "pathDrawingMode").
 */
public enum PathMode {
    DashedLine,
    Lined
}
