package org.apache.axis2.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Axis2 multi-value map, which Axis2 1.6.4 does not hold: a map from a key
 * to several values, used for repeated transport headers. put adds a value to those of the
 * key, get gives the first, getAll gives all of them in the order they were put, and
 * values() gives every value of every key.
 */
public class MultiValueMap<K, V> extends AbstractMap<K, V> {

	private final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();

	public V put(K key, V value) {
		List<V> values = map.get(key);
		if (values == null) {
			values = new ArrayList<V>();
			map.put(key, values);
		}
		// Unlike Map.put, nothing is replaced: the new value joins the earlier ones, and the first
		// value is returned, not the one before this call.
		V first = values.isEmpty() ? null : values.get(0);
		values.add(value);
		return first;
	}

	public V get(Object key) {
		List<V> values = map.get(key);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/** All values of the key, empty if it has none. */
	public List<V> getAll(Object key) {
		List<V> values = map.get(key);
		return values == null ? Collections.<V>emptyList() : Collections.unmodifiableList(values);
	}

	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	/** Removes the key with all its values; returns its first value. */
	public V remove(Object key) {
		List<V> values = map.remove(key);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public void clear() {
		map.clear();
	}

	public int size() {
		return map.size();
	}

	public Set<K> keySet() {
		return map.keySet();
	}

	public Collection<V> values() {
		List<V> all = new ArrayList<V>();
		for (List<V> values : map.values()) {
			all.addAll(values);
		}
		return Collections.unmodifiableList(all);
	}

	/** One entry per key, holding its first value. */
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			public Iterator<Map.Entry<K, V>> iterator() {
				final Iterator<K> keys = map.keySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					private K last;

					public boolean hasNext() {
						return keys.hasNext();
					}

					public Map.Entry<K, V> next() {
						last = keys.next();
						return new SimpleImmutableEntry<K, V>(last, get(last));
					}

					public void remove() {
						keys.remove();
					}
				};
			}

			public int size() {
				return map.size();
			}
		};
	}
}
