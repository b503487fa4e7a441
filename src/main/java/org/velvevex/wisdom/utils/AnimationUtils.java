/*
 * Gives a view a press-like bounce: it shrinks to 85% scale over 80 ms, and only once that ends
 * does it grow back over 80 ms.
 */
package org.velvevex.wisdom.utils;

import android.view.View;

public class AnimationUtils {
    public static void bounce(View view) {
        view.animate()
                .scaleX(0.85f)
                .scaleY(0.85f)
                .setDuration(80)
                .withEndAction(() -> view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                    .setDuration(80));
    }
}
