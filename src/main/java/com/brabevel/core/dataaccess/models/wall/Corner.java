package com.brabevel.core.dataaccess.models.wall;

import com.brabevel.core.dataaccess.datamanager.models.Point;

/**
 * A wall corner in normalised map coordinates.
 */
public class Corner extends Point {
}
