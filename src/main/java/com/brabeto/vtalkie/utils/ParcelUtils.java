/*
 * Writes a string map to a Parcel as a count followed by alternating key and value strings, and
 * reads it back in that same order.
 */
package com.brabeto.vtalkie.utils;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

public class ParcelUtils {

    public static Map<String, String> readMap(Parcel source, Map<String, String> networks) {
        int size = source.readInt();
        Map<String, String> map = null;
        // A count of zero yields null, so both a null map and an empty one come back as null.
        if (size > 0) {
            map = new HashMap<>();
            for (int i = 0; i < size; i++) {
                // Java evaluates arguments left to right, so the key is read before the value,
                // matching writeMap.
                map.put(source.readString(), source.readString());
            }
        }
        return map;
    }

    public static void writeMap(Parcel dest, Map<String, String> networks) {
        // A null map is written as a count of zero with no entries.
        dest.writeInt(networks == null ? 0 : networks.size());
        if (networks != null) {
            for (Map.Entry<String, String> entry : networks.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
    }
}
