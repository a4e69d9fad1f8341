/*
 * A mutable float 3-vector whose components callers set directly or copy, scale in place and take
 * dot products of.
 */
package com.brabevel.core.map.util;

/**
 * Mutable 3-D vector.
 */
public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vector3 v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    public void multiply(float factor) {
        x *= factor;
        y *= factor;
        z *= factor;
    }

    /**
     * Returns a scalar and changes neither vector: (1,2,3)·(4,5,6) = 4 + 10 + 18 = 32.
     */
    public float dot(Vector3 v) {
        return x * v.x + y * v.y + z * v.z;
    }
}
