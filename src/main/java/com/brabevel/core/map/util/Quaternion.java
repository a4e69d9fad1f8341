/*
 * Holds a mutable quaternion as four public float components and changes it in place: each
 * operation overwrites this instance rather than returning a new one. Addition and Hamilton
 * multiplication first copy the current value into one static scratch instance, so the old
 * components stay readable while the new ones are written.
 */
package com.brabevel.core.map.util;

public class Quaternion {
    private static Quaternion temp;

    static {
        Quaternion.temp = new Quaternion(0.0f, 0.0f, 0.0f, 0.0f);
    }

    public float w;
    public float x;
    public float y;
    public float z;

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public String toString() {
        return this.w + " + " + this.x + "i" + " + " + this.y + "j" + " + " + this.z + "k";
    }

    public double norm() {
        return Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z + this.w * this.w);
    }

    public void conjugate() {
        this.x *= -1;
        this.y *= -1;
        this.z *= -1;
    }

    public void plus(final Quaternion p_q) {
        Quaternion.temp.set(this);
        this.x = Quaternion.temp.x + p_q.x;
        this.y = Quaternion.temp.y + p_q.y;
        this.z = Quaternion.temp.z + p_q.z;
        this.w = Quaternion.temp.w + p_q.w;
    }

    public void times(final Quaternion p_q) {
        final Quaternion temp = Quaternion.temp;
        temp.set(this);
        // When the argument is this same object, its fields change as the result is written, so
        // the saved copy stands in for the right operand.
        final Quaternion q = (p_q == this) ? temp : p_q;
        // Computes this = this * q. For example, i times j, written in x, y, z, w order as
        // (1,0,0,0) times (0,1,0,0), gives z = 1 and every other component 0, which is k.
        this.x = q.w * temp.x + q.x * temp.w + temp.y * q.z - temp.z * q.y;
        this.y = q.w * temp.y + q.y * temp.w + temp.z * q.x - temp.x * q.z;
        this.z = q.w * temp.z + q.z * temp.w + temp.x * q.y - temp.y * q.x;
        this.w = q.w * temp.w - q.x * temp.x - q.y * temp.y - q.z * temp.z;
    }

    public void times(final double d) {
        this.x *= d;
        this.y *= d;
        this.z *= d;
        this.w *= d;
    }

    public void normalize() {
        this.times(1.0 / this.norm());
    }

    public void inverse() {
        final float x = this.x;
        final float y = this.y;
        final float z = this.z;
        final float w = this.w;
        final float dot = x * x + y * y + z * z + w * w;
        this.x = -x / dot;
        this.y = -y / dot;
        this.z = -z / dot;
        this.w = w / dot;
    }

    public void set(final Quaternion p_q) {
        this.x = p_q.x;
        this.y = p_q.y;
        this.z = p_q.z;
        this.w = p_q.w;
    }

    /**
     * The array order is w, x, y, z, unlike the constructor's x, y, z, w order, and the array
     * needs at least four elements.
     */
    public void set(float a[]) {
        w = a[0];
        x = a[1];
        y = a[2];
        z = a[3];
    }

    public void build(Vector3 v, float angle) {
        // The angle is in radians, as Math.sin and Math.cos expect, and v is used as given. For
        // example, axis (0,0,1) with angle π gives z = 1 and w close to 0.
        double rad_half = angle / 2;
        float sin_rad_half = (float) Math.sin(rad_half);
        this.x = v.x * sin_rad_half;
        this.y = v.y * sin_rad_half;
        this.z = v.z * sin_rad_half;
        this.w = (float) Math.cos(rad_half);
    }


}
