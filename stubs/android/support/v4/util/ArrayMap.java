// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry): a SimpleArrayMap that is also a java.util.Map.
package android.support.v4.util;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Views read the map live by index, and each step makes a new MapEntry.
 */
public class ArrayMap<K, V> extends SimpleArrayMap<K, V> implements Map<K, V> {

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        ensureCapacity(size() + map.size());
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /** Walks the map by index. */
    private abstract class IndexIterator<T> implements Iterator<T> {
        int mIndex = -1;

        abstract T elementAt(int index);

        @Override
        public boolean hasNext() {
            return mIndex + 1 < size();
        }

        /**
         * No remove is defined, so Iterator.remove throws UnsupportedOperationException, and so
         * does removal through keySet or values. The library's views allow removal.
         */
        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            mIndex++;
            return elementAt(mIndex);
        }
    }

    /**
     * Without equals or hashCode here, entrySet().contains and entry comparisons go by identity,
     * unlike the library's entries.
     */
    private final class MapEntry implements Map.Entry<K, V> {
        private final K mKey;

        MapEntry(K key) {
            mKey = key;
        }

        @Override
        public K getKey() {
            return mKey;
        }

        @Override
        public V getValue() {
            return get(mKey);
        }

        @Override
        public V setValue(V object) {
            return setValueAt(indexOfKey(mKey), object);
        }
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return new IndexIterator<Map.Entry<K, V>>() {
                    @Override
                    Map.Entry<K, V> elementAt(int index) {
                        return new MapEntry(keyAt(index));
                    }
                };
            }

            @Override
            public int size() {
                return ArrayMap.this.size();
            }
        };
    }

    @Override
    public Set<K> keySet() {
        return new AbstractSet<K>() {
            @Override
            public Iterator<K> iterator() {
                return new IndexIterator<K>() {
                    @Override
                    K elementAt(int index) {
                        return keyAt(index);
                    }
                };
            }

            @Override
            public int size() {
                return ArrayMap.this.size();
            }
        };
    }

    @Override
    public Collection<V> values() {
        return new AbstractCollection<V>() {
            @Override
            public Iterator<V> iterator() {
                return new IndexIterator<V>() {
                    @Override
                    V elementAt(int index) {
                        return valueAt(index);
                    }
                };
            }

            @Override
            public int size() {
                return ArrayMap.this.size();
            }
        };
    }
}
