/*
 * Quadratic ease-in-out: 2f² below 0.5 and -2f²+4f-1 from 0.5 on, so 0.25 maps to 0.125 and 0.75
 * to 0.875.
 */
package org.velvevex.wisdom.utils;

import android.view.animation.Interpolator;

public class Easing {

    public static final Interpolator QUAD_EASE_IN_OUT = f -> {
        float v;
        if (f < 0.5f) {
            v = 2f * f * f;
        }
        else {
            v = -2f * f * f + 4f * f - 1f;
        }
        return v;
    };
}
