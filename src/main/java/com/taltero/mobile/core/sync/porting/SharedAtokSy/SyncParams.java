/*
 * An immutable bundle of type, name, two options, an optional file and a stage number.
 * SyncSequence's factory creates it at stage 0, and the apply and finish steps rebuild it at
 * stages 3 and 5 before passing it to the SyncContext.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import java.io.File;

/**
 * What a sync plan hands to the engine side of its context: the data type and options, the file
 * to apply (stage 3) or none (stage 5, the final step).
 */
public final class SyncParams {
    public final int type;
    public final String name;
    public final int primaryOption;
    public final int secondaryOption;
    public final File file;
    public final int stage;

    SyncParams(int type, String name, int primaryOption, int secondaryOption, File file, int stage) {
        this.type = type;
        this.name = name;
        this.primaryOption = primaryOption;
        this.secondaryOption = secondaryOption;
        this.file = file;
        this.stage = stage;
    }
}
