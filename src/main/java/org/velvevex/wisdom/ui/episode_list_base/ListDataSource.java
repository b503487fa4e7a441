package org.velvevex.wisdom.ui.episode_list_base;

/**
 * Should be the """base""" source of the custom adapter interface that we are working on.
 * This should be what we at least need.
 */
public interface ListDataSource<T> {
    public int getItemCount();
    /**
     * index must lie in 0 to getItemCount() - 1.
     */
    public T getItemAt(int index);
}
