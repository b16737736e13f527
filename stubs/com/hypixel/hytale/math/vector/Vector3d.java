package com.hypixel.hytale.math.vector;

/** Stand-in for the game server's API (not served by any registry reached). */
public class Vector3d {
    public double x, y, z;
    public Vector3d(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
}
