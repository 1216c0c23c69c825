package com.dorrenix.supergstuntjava;

import unnamed.SubdivisionState;
import unnamed.Vertex;

/**
 * Subdivision condition of the level's faces other than the ground: a near triangle that is large
 * on screen is split, at most twice, so that its affine texture does not warp visibly.
 */
final class TiltDetector extends SubdivisionState {
    /**
     * Splits only a near triangle with an edge over 48 pixels along either screen axis. level
     * counts the splits so far.
     */
    public final boolean shouldSplit() {
        // A summed corner depth of 240 is a triangle about 80 units away
        return level < 2 && vertexA.depth + vertexB.depth + vertexC.depth < 240
                && Math.max(edge(vertexA, vertexB), Math.max(edge(vertexB, vertexC), edge(vertexC, vertexA))) > 48;
    }

    /** The longer screen axis of the edge from a to b, in pixels. */
    private static int edge(Vertex a, Vertex b) {
        return Math.max(Math.abs(a.screenX - b.screenX), Math.abs(a.screenY - b.screenY));
    }
}
