package com.melsaro.opal.capture.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map with weakly referenced keys (compared by equals), like
 * java.util.WeakHashMap, whose storage map is supplied by
 * createBackingMap() so that subclasses can bound or order it.
 * Entries whose key was collected are dropped on the next access.
 */
public class WeakHashMap extends AbstractMap implements Map {

    private final ReferenceQueue queue = new ReferenceQueue();
    private final Map backingMap;

    public WeakHashMap() {
        backingMap = createBackingMap();
    }

    /** the map holding WeakKey -> value */
    protected Map createBackingMap() {
        return new java.util.HashMap();
    }

    protected Map getBackingMap() {
        return backingMap;
    }

    private void expunge() {
        Reference ref;
        while ((ref = queue.poll()) != null) {
            backingMap.remove(ref);
        }
    }

    public Object get(Object key) {
        expunge();
        return backingMap.get(new LookupKey(key));
    }

    public boolean containsKey(Object key) {
        expunge();
        return backingMap.containsKey(new LookupKey(key));
    }

    public Object put(Object key, Object value) {
        expunge();
        return backingMap.put(new WeakKey(key, queue), value);
    }

    public Object remove(Object key) {
        expunge();
        return backingMap.remove(new LookupKey(key));
    }

    public int size() {
        expunge();
        return backingMap.size();
    }

    public void clear() {
        backingMap.clear();
        expunge();
    }

    public Set entrySet() {
        expunge();
        return new AbstractSet() {
            public int size() {
                return backingMap.size();
            }

            public Iterator iterator() {
                final Iterator it = backingMap.entrySet().iterator();
                return new Iterator() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Object next() {
                        final Map.Entry e = (Map.Entry) it.next();
                        return new AbstractMap.SimpleEntry(((WeakKey) e.getKey()).get(), e.getValue()) {
                            public Object setValue(Object value) {
                                super.setValue(value);
                                return e.setValue(value);
                            }
                        };
                    }

                    public void remove() {
                        it.remove();
                    }
                };
            }
        };
    }

    private static Object unwrap(Object key) {
        return (key instanceof WeakKey) ? ((WeakKey) key).get() : ((LookupKey) key).key;
    }

    private static boolean same(Object k, Object other) {
        Object o = (other instanceof WeakKey || other instanceof LookupKey) ? unwrap(other) : null;
        return k == o || (k != null && k.equals(o));
    }

    /** the stored form of a key */
    private static final class WeakKey extends WeakReference {
        private final int hash;

        WeakKey(Object key, ReferenceQueue queue) {
            super(key, queue);
            hash = (key == null) ? 0 : key.hashCode();
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            Object k = get();
            return k != null && same(k, o);
        }
    }

    /** the form of a key given to get, containsKey and remove */
    private static final class LookupKey {
        final Object key;

        LookupKey(Object key) {
            this.key = key;
        }

        public int hashCode() {
            return (key == null) ? 0 : key.hashCode();
        }

        public boolean equals(Object o) {
            return same(key, o);
        }
    }
}
