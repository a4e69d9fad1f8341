package com.brabevel.core.map.model;

/**
 * Time stamp given to a map animation step.
 */
public class AnimationContext {
    public long timeMillis;
}
