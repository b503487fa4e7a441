package org.velvevex.wisdom.actions;

import j$.util.Objects;

import java.util.HashSet;
import java.util.Set;

public final class WisdomAction$$ExternalSyntheticBackport0 {
  /**
   * Builds an unmodifiable set. A null element throws NullPointerException, and a repeated element
   * throws IllegalArgumentException.
   */
  public static Set setOf(Object o, Object o2) {
    return setOf(new Object[] { o, o2 });
  }

  public static Set setOf(Object[] array) {
    HashSet set = new HashSet<Object>(array.length);
    for (int ix = 0, len = array.length; ix < len; ix ++) {
      if (!set.add(Objects.requireNonNull(array[ix]))) {
        throw new IllegalArgumentException("duplicate element: " + array[ix]);
      }
    }
    return java.util.Collections.unmodifiableSet(set);
  }
}
