/*
 * Reads a Java properties stream once, in the constructor, and keeps the results as final
 * DictionaryConfig values. The path keys are required and throw IllegalArgumentException when
 * absent. Each size key is optional: readInt gives -1 for a missing key, and the per-key reader
 * replaces that or any out-of-range value with a default. A present but non-numeric value also
 * throws IllegalArgumentException, and a stream that cannot be read surfaces as IOException.
 */
package config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class PropertiesDictionaryConfig implements DictionaryConfig {
    private final String systemDictionaryPath;
    private final List auxDictionaries;
    private final int learning1Size;
    private final String learningFilePath;
    private final int learning2Size;
    private final int aiLearningSize;
    private final int epLearningSize;
    private final int apLearningSize;
    private final String userwordFilePath;
    private final int userwordSize;
    private final String syncFilePath;

    /**
     * Returns the interface type; Properties.load leaves the stream open, so the caller still owns
     * it and must close it.
     */
    public static DictionaryConfig create(InputStream a_inputstream) throws IOException {
        return new PropertiesDictionaryConfig(a_inputstream);
    }


    public PropertiesDictionaryConfig(InputStream a_inputstream) throws IOException {
        Properties properties = new Properties();
        properties.load(a_inputstream);

        // Fields are filled in this order, so a missing sysdictionary is reported before any later
        // key is looked at.
        systemDictionaryPath = readString(properties, "sysdictionary");
        auxDictionaries = readAuxDictionaries(properties);
        learningFilePath = readString(properties, "learning.file");
        learning1Size = readLearning1Size(properties);
        learning2Size = readLearning2Size(properties);
        aiLearningSize = readAiLearningSize(properties);
        apLearningSize = readApLearningSize(properties);
        epLearningSize = readEpLearningSize(properties);
        userwordFilePath = readString(properties, "userword.file");
        userwordSize = readUserwordSize(properties);
        syncFilePath = readString(properties, "syncdictionary.file");

    }

    // Returns -1 when the property is missing.
    private int readInt(Properties a_properties, String a_value) {
        String v_property = a_properties.getProperty(a_value);
        if(v_property == null) {
            return -1;
        }
        try {
            // A non-numeric value such as "8k" throws instead of defaulting, while a missing key
            // gives -1; every size reader below treats -1 as out of range.
            return Integer.parseInt(v_property);
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("A wrong value is set by \"" + a_value + "\" property.");
        }
    }
    private String readString(Properties a_properties, String a_propery) {
        String v_string = a_properties.getProperty(a_propery);
        if(v_string == null) {
            throw new IllegalArgumentException("\"" + a_propery + "\" property is not set.");
        }
        return v_string;
    }
    private int readAiLearningSize(Properties a_properties) {
        int v_size = readInt(a_properties, "ailearning.size");
        // Accepts 4096 to 16384 inclusive; anything else, including a missing key, becomes 8192,
        // e.g. 20000 gives 8192.
        return 4096 > v_size || 16384 < v_size ? 8192 : v_size;
    }
    private int readApLearningSize(Properties a_properties) {
        int v_size = readInt(a_properties, "aplearning.size");
        // There is only a lower bound: below 1024, or missing, becomes 16384, while a larger value
        // such as 100000 is kept.
        return 1024 > v_size ? 16384 : v_size;
    }

    // Each entry is "path,priority"; a missing or invalid count means no auxiliary dictionaries.
    private List readAuxDictionaries(Properties a_properties) {
        int v_count;
        try {
            // A missing count passes null to parseInt, which throws NumberFormatException, so it
            // also yields the empty list.
            v_count = Integer.parseInt(a_properties.getProperty("auxdictionary.count"));
        }
        catch (NumberFormatException e) {
            return Collections.emptyList();
        }

        // A negative count makes the ArrayList constructor throw IllegalArgumentException; a count
        // of 0 gives an empty list.
        List v_list = new ArrayList(v_count);
        for(int v_index = 1; v_index <= v_count; ++v_index) {
            String v_value = readString(a_properties, "auxdictionary" + v_index);
            // Keys run from auxdictionary1 to the count, and every one must exist. Parts after the
            // second are ignored, so "a.dic,3,x" gives path a.dic and priority 3. Whitespace is
            // not trimmed, so "a.dic, 3" throws.
            String[] v_parts = v_value.split(",");
            if(v_parts.length < 2) {
                throw new IllegalArgumentException("A wrong value is set by \"auxdictionary" + v_index + "\" property.");
            }
            int v_priority;
            try {
                v_priority = Integer.parseInt(v_parts[1]);
            }
            catch (NumberFormatException e) {
                throw new IllegalArgumentException("A wrong value is set by \"auxdictionary" + v_index + "\" property.");
            }
            v_list.add(new AuxDictionary(v_parts[0], v_priority));
        }
        return Collections.unmodifiableList(v_list);
    }
    private int readEpLearningSize(Properties a_properties) {
        int v_size = readInt(a_properties, "eplearning.size");
        // Same rule as the AP size: below 1024, or missing, becomes 16384, with no upper bound.
        return 1024 > v_size ? 16384 : v_size;
    }
    private int readLearning1Size(Properties a_properties) {
        int v_size = readInt(a_properties, "learning1.size");
        // Accepts 1024 to 32768; anything outside that, or missing, gives 8192.
        return 1024 > v_size || 32768 < v_size ? 8192 : v_size;

    }
    private int readLearning2Size(Properties a_properties) {
        int v_size = readInt(a_properties, "learning2.size");
        // Same range as learning1, but the fallback is 1024, the lower bound itself, e.g. 40000
        // gives 1024.
        return 1024 > v_size || 32768 < v_size ? 1024 : v_size;
    }
    private int readUserwordSize(Properties a_properties) {
        int v_size = readInt(a_properties, "userword.size");
        // Accepts 1024 to 32768, with a fallback of 16384, e.g. 500 gives 16384.
        return 1024 > v_size || 32768 < v_size ? 16384 : v_size;
    }
    @Override
    public int getUserwordSize() {
        return userwordSize;
    }

    @Override
    public String getLearningFilePath() {
        return learningFilePath;
    }

    @Override
    public int getAiLearningSize() {
        return aiLearningSize;
    }

    @Override
    public int getEpLearningSize() {
        return epLearningSize;
    }

    @Override
    public String getUserwordFilePath() {
        return userwordFilePath;
    }

    @Override
    public int getLearning1Size() {
        return learning1Size;
    }

    @Override
    public String getSyncFilePath() {
        return syncFilePath;
    }

    @Override
    public String getSystemDictionaryPath() {
        return systemDictionaryPath;
    }

    @Override
    public int getLearning2Size() {
        return learning2Size;
    }

    @Override
    public int getApLearningSize() {
        return apLearningSize;
    }

}
