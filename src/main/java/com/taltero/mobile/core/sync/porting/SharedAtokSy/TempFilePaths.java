/*
 * An immutable pair of path strings, set once by the constructor; nothing checks them, so either
 * may be null.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

/**
 * The two files the merge writes: the dictionary to upload and the words to install.
 */
final class TempFilePaths {
    final String uploadPath;
    final String reflectPath;

    TempFilePaths(String uploadPath, String reflectPath) {
        this.uploadPath = uploadPath;
        this.reflectPath = reflectPath;
    }
}
