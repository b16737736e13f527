package com.hypixel.hytale.math.vector;

/** Stand-in for the game server's API (not served by any registry reached). */
public class Transform {
    private final Vector3d position;
    public Transform(Vector3d position) { this.position = position; }
    public Vector3d getPosition() { return position; }
}
