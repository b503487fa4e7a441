package org.velvevex.wisdom.utils;

/**
 * Interface to provide custom value generation based on internal logic.
 *
 * @param <T> The type of value that this provider will produce.
 */
public interface ValueProvider<T> {

    /**
     * Returns the current value of the property.
     */
    public T getValue();


}
