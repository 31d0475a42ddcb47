/*
 * Mutable holder for a relative x/y position and a button value.
 */
package com.drabelia.videowarp;

class TouchHitInfo {
    public float xRelative;
    public float yRelative;
    public int button;
}
