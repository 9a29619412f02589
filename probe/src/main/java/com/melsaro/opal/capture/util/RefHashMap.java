package com.melsaro.opal.capture.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map comparing keys by identity, except that a key which is an
 * IObjectRef stands for the object it refers to: such a key supplies
 * hashCode() = identity hash of its referent and equals(referent), so
 * get(referent) finds the entry stored under the ref.
 */
public class RefHashMap extends AbstractMap implements Map {

    /** a key standing for another object (see the class comment) */
    public interface IObjectRef {
    }

    private final HashMap map = new HashMap();

    private static Object wrap(Object key) {
        return (key instanceof IObjectRef) ? key : new Identity(key);
    }

    public Object get(Object key) {
        return map.get(wrap(key));
    }

    public boolean containsKey(Object key) {
        return map.containsKey(wrap(key));
    }

    public Object put(Object key, Object value) {
        return map.put(wrap(key), value);
    }

    public Object remove(Object key) {
        return map.remove(wrap(key));
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    /** a snapshot of the entries, keyed by the stored keys */
    public Set entrySet() {
        final List entries = new ArrayList();
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            Object key = (e.getKey() instanceof Identity) ? ((Identity) e.getKey()).obj : e.getKey();
            entries.add(new AbstractMap.SimpleEntry(key, e.getValue()));
        }
        return new AbstractSet() {
            public Iterator iterator() {
                return entries.iterator();
            }

            public int size() {
                return entries.size();
            }
        };
    }

    /** identity wrapper of a plain key */
    private static final class Identity {
        final Object obj;

        Identity(Object obj) {
            this.obj = obj;
        }

        public int hashCode() {
            return System.identityHashCode(obj);
        }

        public boolean equals(Object o) {
            if (o instanceof Identity) {
                return ((Identity) o).obj == obj;
            }
            return o != null && o.equals(obj);
        }
    }
}
