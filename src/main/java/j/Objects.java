package j$.util;

import java.util.Arrays;
import java.util.function.Supplier;

/**
 * Static helpers that treat null as an ordinary value instead of failing on it.
 */
public final class Objects {
  /**
   * @param a an object
   * @param b an object to be compared with {@code a} for equality
   *
   * @return {@code true} if the arguments are equal to each other and false otherwise.
   * Consequently, if both arguments are {@code null}, {@code true} is returned and if exactly one argument is {@code null}, {@code false}
   * is returned. Otherwise, equality is determined by using the {@link Object#equals(Object) equals} method of the first argument.
   */
  public static boolean equals(Object a, Object b) {
    // The identity test comes first, so two nulls are equal without calling equals. The result
    // depends on the first argument's equals, so swapping arguments can change it if that equals
    // is not symmetric.
    return a == b || (a != null && a.equals(b));
  }

  /**
   * Generates a hash code for the specified {@code Object}.
   *
   * @param obj the object
   *
   * @return a hash for the specified object, or 0 for {@code null}
   */
  public static int hashCode(Object obj) {
    if (obj != null) {
      return obj.hashCode();
    }

    return 0;
  }

  /**
   * Generates a hash code for the specified argument {@code Object} array.
   *
   * @param values the objects for which the hash value is required
   *
   * @return a hash for the specified objects
   */
  public static int hash(Object... values) {
    // Arrays.hashCode starts at 1 and folds each element as 31 * result + hash. So hash(x) is 31 +
    // x.hashCode(), not x.hashCode(). Order matters, and a null array gives 0.
    return Arrays.hashCode(values);
  }

  /**
   * Returns a String result of applying {@link String#valueOf(Object)} to the argument.
   *
   * @param obj the object
   *
   * @return a string representation of the specified object
   */
  public static String toString(Object obj) {
    // A null argument yields the four-character text "null". Use the two-argument overload to
    // choose another value.
    return String.valueOf(obj);
  }

  /**
   * Returns a String result of applying {@link Object#toString()} to the given object {@code obj} if it is not {@code null} otherwise returns the
   * string passed as {@code nullDefault}.
   *
   * @param obj the object
   *
   * @return a string representation of the specified object
   */
  public static String toString(Object obj, String nullDefault) {
    if (obj != null) {
      return obj.toString();
    }

    // nullDefault is returned as given, so it may itself be null.
    return nullDefault;
  }

  /**
   * Check if the given object {@code obj} is not {@code null}.
   *
   * @param obj the object to check for nullity
   * @param <T> the type of the reference
   *
   * @return {@code obj} if not {@code null}
   *
   * @throws NullPointerException if {@code obj} is {@code null}
   */
  public static <T> T requireNonNull(T obj) {
    if (obj != null) {
      return obj;
    }
    // Thrown without a message. Use the two-argument overload to name the argument.
    throw new NullPointerException();
  }

  /**
   * Check if the given object {@code obj} is not {@code null}, and throws {@code NullPointerException} with the specified message when {@code obj} is
   * {@code null}.
   *
   * @param obj     the object to check for nullity
   * @param message detail message to be used in the event that a NullPointerException is thrown
   * @param <T>     the type of the reference
   *
   * @return {@code obj} if not {@code null}
   *
   * @throws NullPointerException if {@code obj} is {@code null}
   */
  public static <T> T requireNonNull(T obj, String message) {
    if (obj != null) {
      return obj;
    }
    throw new NullPointerException(message);
  }

  /**
   * Returns the first argument if it is non-{@code null} and otherwise returns the non-{@code null} second argument.
   *
   * @param obj        an object
   * @param defaultObj a non-{@code null} object to return if the first argument is {@code null}
   *
   * @return the first argument if it is non-{@code null} and otherwise the second argument if it is non-{@code null}
   *
   * @throws NullPointerException if both {@code obj} is null and {@code defaultObj} is null
   *
   * @apiNote This method is exactly equivalent to:
   *
   * <pre>
   * {@code
   * (obj != null) ? obj : requireNonNull(defaultObj, "defaultObj")
   * }
   * </pre>
   */
  public static Object requireNonNullElse(Object obj, Object defaultObj) {
    // defaultObj is checked only when obj is null, so a null default goes unnoticed while obj is
    // non-null.
    return (obj != null) ? obj : requireNonNull(defaultObj, "defaultObj");
  }

  /**
   * Returns the first argument if it is non-{@code null} and otherwise returns the non-{@code null} value of {@code supplier.get()}.
   *
   * @param obj      an object
   * @param supplier of a non-{@code null} object to return if the first argument is {@code null}
   *
   * @return the first argument if it is non-{@code null} and otherwise the value from {@code supplier.get()} if it is non-{@code null}
   *
   * @throws NullPointerException if both {@code obj} is null and either the {@code supplier} is {@code null} or the {@code supplier.get()} value is
   *                              {@code null}
   *
   * @apiNote This method is exactly equivalent to:
   *
   * <pre>
   * {@code
   * (obj != null) ? obj : requireNonNull(requireNonNull(supplier, "supplier").get(), "supplier.get()")
   * }
   * </pre>
   */
  public static <T> T requireNonNullElseGet(T obj, Supplier<? extends T> supplier) {
    // The supplier is neither checked nor called when obj is non-null. The messages tell whether
    // the supplier or its result was null.
    return (obj != null) ? obj : requireNonNull(requireNonNull(supplier, "supplier").get(), "supplier.get()");
  }

  /**
   * Returns {@code true} if the given object {@code obj} is {@code null} and {@code false} otherwise.
   *
   * @param obj the object to check for nullity
   *
   * @return {@code true} if {@code obj} is {@code null} and {@code false} otherwise.
   */
  public static boolean isNull(Object obj) {
    return obj == null;
  }
}
