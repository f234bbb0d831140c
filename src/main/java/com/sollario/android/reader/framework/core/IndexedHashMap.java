/*
 * Keeps insertion order in a separate key list beside the map, so values can be fetched by
 * position.
 */
package com.sollario.android.reader.framework.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class IndexedHashMap<K,V> extends LinkedHashMap<K,V> {
	private ArrayList<K> index = new ArrayList<K>();
	
    @Override
    public V put(K key, V value) {
        // Only new keys are appended, so replacing a value keeps its position. After put(a),
        // put(b), put(a), the index is [a, b].
        if (!containsKey(key)) {
            index.add(key);
        }
        return super.put(key, value);
    }
    
    public V getByIndex(int i) {
        K key = index.get(i);
        // Position to key to value; in the example above, getByIndex(1) returns b's value.
        return get(key);
    }
    
    @Override
    public void clear() {
    	// Both structures are cleared together so that positions stay aligned with the map.
    	index.clear();
    	super.clear();
    }
}
