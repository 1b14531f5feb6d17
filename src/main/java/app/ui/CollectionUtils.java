/*
 * Static helpers for map lookup, conditional removal and string joining that take their callbacks
 * as ValueFactory and ItemFilter.
 */
package app.ui;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class CollectionUtils {
	public static <K, V> V getOrDefault(Map<K, V> map, K key, V defValue) {
		// A key mapped to null counts as absent and returns defValue.
		V v = map.get(key);
		if (v != null) {
			return v;
		} else {
			return defValue;
		}
	}

	public static <K, V> V getOrCreate(Map<K, V> map, K key, ValueFactory<V> factory) {
		V v = map.get(key);
		// The factory runs only when get returns null, including for a key mapped to null, and the
		// new value is stored before it is returned.
		if (v == null) {
			v = factory.make();
			map.put(key, v);
		}
		return v;
	}

	public static <T> boolean removeIf(Collection<T> collection, ItemFilter<T> filter) {
		boolean removed = false;
		Iterator<T> it = collection.iterator();
		while (it.hasNext()) {
			if (filter.test(it.next())) {
				// Removal goes through the iterator, so the collection's iterator must support
				// remove.
				it.remove();
				removed = true;
			}
		}
		return removed;
	}

	public static String join(String sep, Iterable<? extends CharSequence> parts) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (CharSequence p : parts) {
			// The separator goes only between parts, so no parts give an empty string.
			if (!first) sb.append(sep);
			sb.append(p);
			first = false;
		}
		return sb.toString();
	}
}
