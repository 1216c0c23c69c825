package com.dorrenix.supergstuntjava;

import unnamed.SubdivisionState;

/**
 * Subdivision condition of the level's faces other than the ground.
 */
final class TiltDetector extends SubdivisionState {
    public final boolean shouldSplit() { return false; }
}
