package org.velvevex.wisdom.utils;

/**
 * An interface defining the ability to cancel an operation.
 */
public interface CancelHandler {
    /**
     * Cancels the ongoing operation.
     */
    void cancel();
}
