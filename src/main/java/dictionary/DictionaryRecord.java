/*
 * An immutable pair of public final fields, set once by the constructor, with no check on either
 * value.
 */
package dictionary;

/**
 * One downloaded dictionary in the index: its file name and the provider's version code.
 */
public class DictionaryRecord {
    public final String fileName;
    public final int versionCode;

    public DictionaryRecord(String fileName, int versionCode) {
        this.fileName = fileName;
        this.versionCode = versionCode;
    }
}
