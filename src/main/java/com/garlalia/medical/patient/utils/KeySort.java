/*
 * Callback that pulls a key of type K out of a value of type V.
 */
package com.garlalia.medical.patient.utils;

public interface KeySort<K, V> {
    K getKey(V val);
}
