package net.galbenia.ajax.internal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the web framework's map of keys to collections of values.
 */
public class MultiValueMap<K, V, C extends Collection<V>> {
	final Map<K, C> map = new HashMap<K, C>();

	@SuppressWarnings("unchecked")
	public void addValue(K key, V value) {
		map.computeIfAbsent(key, k -> (C) new ArrayList<V>()).add(value);
	}

	public C remove(K key) {
		return map.remove(key);
	}
}
