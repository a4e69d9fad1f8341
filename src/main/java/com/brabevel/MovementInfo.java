package com.brabevel;

/**
 * Movement information reported by the position engine.
 */
public class MovementInfo {
}
