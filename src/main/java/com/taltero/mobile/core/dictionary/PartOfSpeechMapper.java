/*
 * Maps between part-of-speech display names and numeric ids using the string array
 * part_of_speech_pc_atok and two fixed int tables. atokIdByPcIndex gives, for each 0-based array
 * position, an id or -1 for names without one; pcIndexByAtokId goes the other way with 1-based
 * positions. The name-to-id, id-to-names and part_of_speech lookups are built from a Context on
 * first use and kept in static fields, so later calls ignore the Context they are passed.
 */
package com.taltero.mobile.core.dictionary;

import android.content.Context;
import android.util.SparseArray;

import com.justsystems.atokmobile.pv.service.R;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class PartOfSpeechMapper {
    private static Map idByName = null;
    private static SparseArray namesById = null;
    /**
     * Several positions can share an id: positions 1, 2 and 3 all map to 2. The table must be at
     * least as long as the string array, because both loops index it by that array's position.
     */
    static final int[] atokIdByPcIndex = {1, 2, 2, 2, 3, 4, 5, 5, 6, 7, 8, 6, 16, 33, 11, 12, 13, 9, 14, 14, 15, 15, 17, 18, 19, 20, 21, 23, 24, 25, 26, 22, 27, 28, 29, 30, 31, -1, 32, -1, 10, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 10, -1, -1, -1, 10};
    private static String[] partOfSpeechNames = null;
    /**
     * Entry id-1 holds the 1-based name position for that id: id 1 gives position 1, and id 2
     * gives position 3.
     */
    static final int[] pcIndexByAtokId = {1, 3, 5, 6, 8, 9, 10, 11, 18, 41, 15, 16, 17, 19, 21, 13, 23, 24, 25, 26, 27, 32, 28, 29, 30, 31, 33, 34, 35, 36, 37, 39, 14};

    /**
     * Entries equal to -1 are skipped. If two positions carry the same name, the later id
     * overwrites the earlier one.
     */
    private static synchronized Map getIdByNameMap(Context context) {
        if (idByName == null) {
            String[] name_array = context.getResources().getStringArray(R.array.part_of_speech_pc_atok);
            int name_array_length = name_array.length;
            idByName = new LinkedHashMap();
            int[] id_array = atokIdByPcIndex;
            for (int i = 0; i < name_array_length; i++) {
                String name = name_array[i];
                int id = id_array[i];
                if (id != -1) {
                    idByName.put(name, Integer.valueOf(id));
                }
            }
        }
        return idByName;
    }

    /**
     * Returns "" for a null context or an id outside 1..33. For example, id 10 reads position 41,
     * which is array element 40, and atokIdByPcIndex[40] is 10 again.
     */
    static String getPcPartOfSpeechName(int atok_id, Context context) {
        if (context == null) {
            return "";
        }
        if (atok_id < 1 || atok_id > pcIndexByAtokId.length) {
            return "";
        }
        return context.getResources().getStringArray(R.array.part_of_speech_pc_atok)[pcIndexByAtokId[atok_id - 1] - 1];
    }

    /**
     * The cache is built once, without synchronization. For each id the names array is copied and
     * grown by one, so names keep array order; for example, id 2 collects the names at positions
     * 1, 2 and 3. Unknown ids get a new empty array.
     */
    public static String[] getNamesForId(int id, Context context) {
        if (namesById == null) {
            namesById = new SparseArray();
            int i = 0;
            String[] names = context.getResources().getStringArray(R.array.part_of_speech_pc_atok);
            for (String name : names) {
                int tmpId = atokIdByPcIndex[i];
                if (tmpId != -1) {
                    String[] tmpNames = (String[]) namesById.get(tmpId);
                    if (tmpNames != null) {
                        String[] newNames = new String[(tmpNames.length + 1)];
                        System.arraycopy(tmpNames, 0, newNames, 0, tmpNames.length);
                        newNames[tmpNames.length] = name;
                        namesById.append(tmpId, newNames);
                    } else {
                        namesById.append(tmpId, new String[]{name});
                    }
                }
                i++;
            }
        }
        String[] result = (String[]) namesById.get(id);
        if (result == null) {
            return new String[0];
        }
        return result;
    }

    /**
     * Returns -1 for names not in the map, which includes names whose table entry is -1.
     */
    public static int getIdForName(String name, Context context) {
        Integer id = (Integer) getIdByNameMap(context).get(name);
        if (id != null) {
            return id.intValue();
        }
        return -1;
    }

    /**
     * Reads a different array, part_of_speech, by 1-based index; 0, negatives and values past its
     * length give "".
     */
    public static String getPartOfSpeechName(Context context, int part_of_speech_index) {
        if (context == null) {
            return "";
        }
        if (partOfSpeechNames == null) {
            partOfSpeechNames = context.getResources().getStringArray(R.array.part_of_speech);
        }
        if (partOfSpeechNames.length < part_of_speech_index || part_of_speech_index < 1) {
            return "";
        }
        return partOfSpeechNames[part_of_speech_index - 1];
    }
}
