// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry). Entries are kept sorted by key hash code, as in the real
// class, so that index order does not depend on insertion order.
package android.support.v4.util;

import java.util.Arrays;

/**
 * Three parallel arrays hold hashes, keys and values in ascending hash order. indexOf
 * binary-searches the hashes, then scans the run of equal hashes for an equal key, and returns
 * ~insertionPoint when the key is absent. put and removeAt use that index to shift entries. Unlike
 * the library class, no toString is defined, so Object's default form is printed rather than
 * {key=value} pairs.
 */
public class SimpleArrayMap<K, V> {
    private int[] mHashes = new int[0];
    private Object[] mKeys = new Object[0];
    private Object[] mValues = new Object[0];
    private int mSize;

    private static int hashOf(Object key) {
        return key == null ? 0 : key.hashCode();
    }

    /** Index of key, or ~insertionPoint when absent. */
    private int indexOf(Object key, int hash) {
        int lo = 0;
        int hi = mSize - 1;
        int mid = -1;
        boolean found = false;
        while (lo <= hi) {
            mid = (lo + hi) >>> 1;
            int h = mHashes[mid];
            if (h < hash) {
                lo = mid + 1;
            } else if (h > hash) {
                hi = mid - 1;
            } else {
                found = true;
                break;
            }
        }
        if (!found) {
            return ~lo;
        }
        int i = mid;
        while (i > 0 && mHashes[i - 1] == hash) {
            i--;
        }
        for (; i < mSize && mHashes[i] == hash; i++) {
            Object k = mKeys[i];
            if (k == null ? key == null : k.equals(key)) {
                return i;
            }
        }
        return ~i;
    }

    public int indexOfKey(Object key) {
        return indexOf(key, hashOf(key));
    }

    public void ensureCapacity(int minimumCapacity) {
        if (mHashes.length < minimumCapacity) {
            mHashes = Arrays.copyOf(mHashes, minimumCapacity);
            mKeys = Arrays.copyOf(mKeys, minimumCapacity);
            mValues = Arrays.copyOf(mValues, minimumCapacity);
        }
    }

    /**
     * Capacity is kept and stale hashes stay past mSize, whereas the library drops the arrays back
     * to empty here.
     */
    public void clear() {
        Arrays.fill(mKeys, 0, mSize, null);
        Arrays.fill(mValues, 0, mSize, null);
        mSize = 0;
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    /** For java.util.Map, which ArrayMap implements. */
    public boolean containsValue(Object value) {
        for (int i = 0; i < mSize; i++) {
            Object v = mValues[i];
            if (v == null ? value == null : v.equals(value)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public V get(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? (V) mValues[index] : null;
    }

    @SuppressWarnings("unchecked")
    public K keyAt(int index) {
        checkIndex(index);
        return (K) mKeys[index];
    }

    @SuppressWarnings("unchecked")
    public V valueAt(int index) {
        checkIndex(index);
        return (V) mValues[index];
    }

    @SuppressWarnings("unchecked")
    public V setValueAt(int index, V value) {
        checkIndex(index);
        V old = (V) mValues[index];
        mValues[index] = value;
        return old;
    }

    public boolean isEmpty() {
        return mSize <= 0;
    }

    @SuppressWarnings("unchecked")
    public V put(K key, V value) {
        int hash = hashOf(key);
        int index = indexOf(key, hash);
        if (index >= 0) {
            V old = (V) mValues[index];
            mValues[index] = value;
            return old;
        }
        index = ~index;
        if (mSize >= mHashes.length) {
            // The library grows capacity to 4, then 8, then by half the size each time; doubling
            // here changes only spare capacity.
            ensureCapacity(Math.max(4, mSize * 2));
        }
        if (index < mSize) {
            System.arraycopy(mHashes, index, mHashes, index + 1, mSize - index);
            System.arraycopy(mKeys, index, mKeys, index + 1, mSize - index);
            System.arraycopy(mValues, index, mValues, index + 1, mSize - index);
        }
        mHashes[index] = hash;
        mKeys[index] = key;
        mValues[index] = value;
        mSize++;
        return null;
    }

    public void putAll(SimpleArrayMap<? extends K, ? extends V> array) {
        final int n = array.mSize;
        ensureCapacity(mSize + n);
        for (int i = 0; i < n; i++) {
            put(array.keyAt(i), array.valueAt(i));
        }
    }

    /** For java.util.Map, which ArrayMap implements. */
    public V remove(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? removeAt(index) : null;
    }

    @SuppressWarnings("unchecked")
    public V removeAt(int index) {
        checkIndex(index);
        V old = (V) mValues[index];
        int moved = mSize - index - 1;
        if (moved > 0) {
            System.arraycopy(mHashes, index + 1, mHashes, index, moved);
            System.arraycopy(mKeys, index + 1, mKeys, index, moved);
            System.arraycopy(mValues, index + 1, mValues, index, moved);
        }
        mSize--;
        mKeys[mSize] = null;
        mValues[mSize] = null;
        return old;
    }

    public int size() {
        return mSize;
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= mSize) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    /** Glide compares its Options (keys of its caches) through this. */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof SimpleArrayMap)) {
            return false;
        }
        SimpleArrayMap<?, ?> map = (SimpleArrayMap<?, ?>) object;
        if (size() != map.size()) {
            return false;
        }
        for (int i = 0; i < mSize; i++) {
            Object mine = mValues[i];
            Object theirs = map.get(mKeys[i]);
            if (mine == null ? theirs != null || !map.containsKey(mKeys[i])
                    : !mine.equals(theirs)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        for (int i = 0; i < mSize; i++) {
            Object value = mValues[i];
            result += mHashes[i] ^ (value == null ? 0 : value.hashCode());
        }
        return result;
    }
}
