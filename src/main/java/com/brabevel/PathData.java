package com.brabevel;

import java.util.ArrayList;
import java.util.List;

/**
 * The rings of a shape as flat x,y coordinate arrays, one array per ring.
 */
public final class PathData {
    public final List<double[]> rings = new ArrayList<>();
}
