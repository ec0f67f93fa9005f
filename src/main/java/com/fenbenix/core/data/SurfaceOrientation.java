/*
 * Lists the possible orientations of a surface, including unspecified and square.
 */
package com.fenbenix.core.data;

public enum SurfaceOrientation {
    UNSPECIFIED, PORTAIT, LANDSCAPE, SQUARE
}
