package com.brabevel.core.dataaccess.models.graph;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One end of a portal: the node id, its normalised map position and its level.
 */
public class StartEndNode implements Serializable {

    @Expose
    @SerializedName("id")
    private Long id;

    @Expose
    @SerializedName("x")
    private Float x;

    @Expose
    @SerializedName("y")
    private Float y;

    @Expose
    @SerializedName("level")
    private Integer level;

    public StartEndNode(long id, float x, float y, int level) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.level = level;
    }

    public Long getId() {
        return id;
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }

    public Integer getLevel() {
        return level;
    }

    /**
     * Valid when every field is set and none holds the Location sentinels (-1 for x/y, -999 for level).
     */
    public boolean isValid() {
        return id != null && x != null && y != null && level != null
                && x != -1 && y != -1 && level != -999;
    }

    public StartEndNode copy() {
        return new StartEndNode(id, x, y, level);
    }
}
