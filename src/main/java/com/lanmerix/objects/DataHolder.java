/*
 * Keeps a static map from integer ids to weakly held objects, so lookups never keep those objects
 * alive.
 */
package com.lanmerix.objects;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds weakly referenced objects by integer key
 */
public class DataHolder {

	static Map<Integer, WeakReference<Object>> data = new HashMap<Integer, WeakReference<Object>>();

	public static Object Get(int id) {
		return data.get(id).get();
	}

	/**
	 * Checks only the key, so it stays true after the referent has been garbage collected.
	 */
	public static boolean Has(int id) {
		return data.containsKey(id);
	}

}
