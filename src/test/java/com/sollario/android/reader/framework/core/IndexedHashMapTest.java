/*
 * Checks that putting a key that is already present replaces its value in place instead of taking
 * a new position, so positions stay in first-insertion order.
 */
package com.sollario.android.reader.framework.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The map the Downloads list reads its editions from by position */
public class IndexedHashMapTest {

	@Test
	public void aKeyPutAgainTakesOnePosition() {
		IndexedHashMap<String, String> editions = new IndexedHashMap<String, String>();
		editions.put("march", "March queued");
		editions.put("march", "March finished");
		editions.put("may", "May queued");
		// Two distinct keys give size 2. The second "march" put overwrote position 0 and did not
		// append at position 2.
		assertEquals(2, editions.size());
		assertEquals("March finished", editions.getByIndex(0));
		assertEquals("May queued", editions.getByIndex(1));
	}
}
