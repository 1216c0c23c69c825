/*
 * Subdivision test: split while level is below 2 minus the sum of the three vertex depths shifted
 * right by seven.
 */
package com.dorrenix.supergstuntjava;

import unnamed.SubdivisionState;

final class ThresholdCondition extends SubdivisionState {

	public final boolean shouldSplit() {
        int threshold = 2 - ((vertexA.depth + vertexB.depth + vertexC.depth) >> 7);
        if (level < threshold) {
            return true;
        }
        return false;
    }
}
