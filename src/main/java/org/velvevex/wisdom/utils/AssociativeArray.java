package org.velvevex.wisdom.utils;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is an attempt to unify storage, retrieval, and management of key-value pair data in an ordered manner.
 * By keeping both a map and a list of keys, this class ensures that the data is not only accessible by key but also maintains the insertion order of the keys.
 *
 * This class is designed to work with any type that can be used as a key in a HashMap, providing a generic and flexible way to manage key-value pairs.
 *
 * Key features:
 * - Access and retrieval of data by both key and index.
 * - Management of key order for iteration and indexing.
 * - Generic type support for keys and values.
 *
 * @param <K> The type of the keys in the array.
 * @param <V> the type of values stored in array.
 */
public class AssociativeArray<K, V> implements Iterable<V>, Cloneable {

    /** The map for storing key-value pairs. */
    private HashMap<K, V> map = new HashMap<>();

    /** List to keep track of the order of keys. */
    private ArrayList<K> keys = new ArrayList<>();

    /**
     * Clears all the keys, allowing the container to be reused as if it was newly constructed.
     */
    public void clear() {
        map.clear();
        keys.clear();
    }

    /**
     * Adds a data at the given key, overriding existing data if any.
     * @param key The key by which the option will be retrieved in the future.
     * @param data The option to be inserted.
     * @return The data inserted (a paremeter sent to the method).
     */
    public Object add(K key, V data) {
        return add(key, data, true);
    }

    /**
     * Adds the specified data under the given key. If the key already exists and overrideExisting is true, the existing data is removed. If the key exists and overrideExisting is false, the method does not modify the container.
     *
     * @param key The key under which the data is to be added.
     * @param data The data to be added. Its type should be compatible with the data type of the container, which can be a superclass.
     * @param overrideExisting Flag indicating whether to override existing data under the given key.
     * @return The data added if successful, or null if the key already exists and override is disabled.
     */
    public Object add(K key, V data, boolean overrideExisting) {
        // An overridden key is removed and re-appended, so it moves to the end of the order. For
        // example, keys [a, b, c] followed by add(a, x) give [b, c, a].
        if (map.containsKey(key)) {
            if (overrideExisting) {
                this.removeKey(key);
            }
            else {
                return null;
            }
        }

        // The list and the map are updated together, so each key appears once in keys and once in
        // map.
        this.keys.add(key);
        this.map.put(key, data);
        return data;
    }

    /**
     * Removes the data at the given key.
     * @param key The key by which the option was added in the past.
     * @return The data at the key removed (or null if there is no such data).
     */
    public V removeKey(K key) {
        V data = map.get(key);
        if (map.containsKey(key)) {
            map.remove(key);
            // Because K is a type variable, this resolves to remove(Object). An Integer key is
            // removed by value, not by index, in O(n).
            keys.remove(key);
        }
        return data;
    }

    /**
     * Returns the element at the given index. Throws an exception if the index is out of bounds.
     *
     * @param index The index of the data.
     * @return The retrieved data.
     * @throws IndexOutOfBoundsException If the supplied index is out of bounds.
     */
    public V get(int index) {
        // The index is a position in key order, not a map key. Out-of-range values throw
        // IndexOutOfBoundsException.
        K key = keys.get(index);
        return map.get(key);
    }

    /**
     * Retrieves the key at the specified index. If the index is out of bounds, an exception will be thrown.
     *
     * @param index The index of the key.
     * @return The retrieved key.
     * @throws IndexOutOfBoundsException If the supplied index is out of bounds.
     */
    public K getKey(int index) {
        return keys.get(index);
    }

    /**
     * Retrieves the data at the given key.
     *
     * @param key The key by which we wish to obtain the data.
     * @return The data at the key (null if there is no such data).
     */
    public V getByKey(K key) {
        return map.get(key);
    }

    /**
     * Returns true if the supplied key resides inside the container.
     * @param key The key in question.
     * @return Returns True if the key is available in the container, False otherwise.
     */
    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    /**
     * Returns the index of the given key (or -1 if it is not present).
     * @param key The key in question.
     * @return The index of the key in the list of keys.
     */
    public int getIndexByKey(K key) {
        return keys.indexOf(key);
    }

    /**
     * Swaps the keys of element in positions i and j.
     * @param i Index of one of the keys to swap.
     * @param j The other among the two keys to swap.
     */
    public void swap(int i, int j) {
        // Only the order changes; the key-to-value mapping is untouched. Equal indices leave the
        // order as it is.
        K keyI = keys.get(i);
        K keyJ = keys.get(j);

        keys.set(i, keyJ);
        keys.set(j, keyI);
    }

    //////////////////////////////////////////////////////

    /**
     * Returns the size of the associative array.
     * @return The size of the array.
     */
    public int size() {
        // The size is read from the key list, which the add and remove methods keep in step with
        // the map.
        return keys.size();
    }

    /**
     * Returns true if the associative array is empty.
     * @return True if the associative array is empty, False otherwise.
     */
    public boolean isEmpty() {
        return keys.isEmpty();
    }

    /**
     * Returns the set of keys.
     * @return An unmodifiable set.
     */
    public Set<K> keySet() {
        // This comes from the HashMap, so iteration follows hash order rather than insertion
        // order. Use orderedKeys() when order matters.
        return Collections.unmodifiableSet(map.keySet());
    }

    /**
     * Returns a list of keys in the order they reside in the array.
     * @return An unmodifiable list.
     */
    public List<K> orderedKeys() {
        // Read-only view of the live list, so it reflects later adds, removes and swaps.
        return Collections.unmodifiableList(keys);
    }

    /**
     * Returns an iterator over keys.
     * @return An iterator over keys.
     */
    public Iterator<K> keyIterator() { return keys.iterator(); }

    /**
     * Returns an iterator over values.
     * NOTE: This method returns an iterator over the values in the order they appear in the internal list, not necessarily the order they appeared in the map.
     *
     * @return An iterator over values.
     */
    @Override
    public Iterator<V> iterator() { return orderedValues().iterator(); }

    /**
     * Returns an un-modifiable collection of all values in the associative array.
     * @return The collection of values.
     */
    public Collection<V> values() {
        // The values come in the HashMap's order, not key order. Use orderedValues() when order
        // matters.
        return Collections.unmodifiableCollection(map.values());
    }

    /**
     * Returns a list of all values in the associative array, in the order they reside inside the array.
     * @return The collection of values.
     */
    public List<V> orderedValues() {
        // Builds a fresh copy on every call. iterator() therefore runs over a snapshot and does
        // not see later changes to the container.
        List<V> result = new ArrayList<>();
        for(K k : keys)
            result.add(map.get(k));

        return result;
    }

    /**
     * Returns the index of the given option. Note that this method has an O(n) worst-case runtime.
     * @param option The option to locate.
     * @return The index, or -1 if no such object is found.
     */
    public int indexOf(V option) {
        int i = 0;
        for (K key : keys) {
            // option must not be null, or equals throws NullPointerException. The first match in
            // key order wins.
            if (option.equals(map.get(key)))
                return i;
            ++i;
        }

        return -1;
    }

    /**
     * Returns a read-only version of the map.
     * @return A read-only version of the map.
     */
    public Map<K, V> getMap() {
        // Read-only view of the live map.
        return Collections.unmodifiableMap(map);
    }

    /**
     * Creates a shallow clone of the associative array.
     * @return A copy of the array - where the keys and values are not deep copied.
     */
    @Override
    public Object clone() {
        try {
            @SuppressWarnings("unchecked")
            AssociativeArray<K, V> clone = (AssociativeArray<K, V>) super.clone();
            // Both containers are copied, so adding or removing in the clone does not touch this
            // array. The keys and values themselves are shared.
            clone.keys = (ArrayList<K>) keys.clone();
            clone.map = (HashMap<K, V>) map.clone();

            return clone;
        } catch(CloneNotSupportedException e) {
            // Should never occur because the class implements Cloneable
            throw new InternalError("Failed to clone an AssociativeArray");
        }
    }
}
