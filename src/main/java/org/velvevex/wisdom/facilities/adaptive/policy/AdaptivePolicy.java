/*
 * Scores candidate positions in an ordered slug list relative to a current position.
 */
package org.velvevex.wisdom.facilities.adaptive.policy;

import java.util.List;

public interface AdaptivePolicy {
    void setOrder(List<String> order);
    float evaluate(int index, int currentIndex, float sds, float r1, float r2);
}
