/*
 * Map lookup that fails loudly: a missing key, or a key mapped to null, throws
 * IllegalArgumentException listing the available keys.
 */
package com.quarinex.parquet.reader.metadata;

import java.util.Map;

public final class Maps {
  public static <K,V> V getOrFail(K key, Map<K,V> map) {
    V value = map.get(key);
    if (value == null) {
      throw new IllegalArgumentException(key + " not found in " + map.keySet());
    }
    return value;
  }
}
