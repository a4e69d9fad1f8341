package com.brabevel.core.positioning.model;

/**
 * Another device shown on the map: its identifier, name and where it was seen.
 */
public class DisplayPeripheral {
    private final String identifier;
    private final String name;
    private final Position position;

    public DisplayPeripheral(String identifier, String name, Position position) {
        this.identifier = identifier;
        this.name = name;
        this.position = position;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public Position getPosition() {
        return position;
    }
}
