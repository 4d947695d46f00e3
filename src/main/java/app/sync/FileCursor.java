/*
 * Walks a sync file whose lines are sorted by reading and exposes one group at a time, where a
 * group is the run of consecutive entries that share a reading. next() fills the group and reads
 * one entry past it, keeping that entry as lookahead for the next call. It then converts the
 * group's reading with ReadingConverter and checks that converted readings never decrease from one
 * group to the next. Between calls, the merge code reads currentReading, pendingEntries and
 * containsEntry.
 */
package app.sync;

import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.sync.SyncFileReader;
import com.taltero.mobile.core.sync.SyncFileReader.SyncFormatException;
import com.taltero.mobile.core.sync.SyncFileReader.SyncIoException;
import com.taltero.mobile.core.sync.SyncWordEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads a sync file sorted by reading, one group of entries with the same reading at a time.
 */
class FileCursor implements SyncReflector.SyncCursor {
    /**
     * Stays null if the constructor could not open the file; close() checks for that.
     */
    private BufferedReader reader;
    private Set group = new LinkedHashSet();
    /**
     * First entry of the following group, read ahead by next(); the next call starts from it
     * instead of reading a new line.
     */
    private SyncWordEntry lookahead;
    /**
     * After next() this holds the same entry as lookahead (or null at end of file), so current()
     * is not a member of the group in pendingEntries().
     */
    private SyncWordEntry current;
    String currentReading;

    private SyncWordEntry readEntry() {
        try {
            // A read failure is logged and becomes null, which next() treats like the end of the
            // file.
            return SyncFileReader.parseEntryLine(this.reader.readLine());
        } catch (IOException exception) {
            Logger.logWarn(exception.getMessage());
            return null;
        }
    }

    @Override
    public SyncWordEntry current() {
        return this.current;
    }

    @Override
    public String currentReading() {
        return this.currentReading;
    }

    @Override
    public boolean atEnd() {
        // The last group still counts as data, so the end is reached only once nothing is read
        // ahead and the group is empty.
        return this.current == null && this.group.size() == 0;
    }

    @Override
    public void close() {
        if (this.reader != null) {
            try {
                this.reader.close();
            } catch (IOException exception) {
                Logger.logWarn(exception.getMessage());
            }
        }

    }

    @Override
    public Collection pendingEntries() {
        // Returns the live set itself, which the next call to next() clears and refills.
        return this.group;
    }

    @Override
    public boolean containsEntry(String reading, SyncWordEntry word) {
        if (this.currentReading == null) {
            return false;
        } else {
            // Both conditions must hold: the reading must equal this group's converted reading,
            // and the word must be in the group, which is tested through the set's equality
            // checks.
            return reading.compareTo(this.currentReading) == 0 && this.group.contains(word);
        }
    }

    @Override
    public void next() throws SyncFormatException, SyncIoException {
        this.current = this.lookahead != null ? this.lookahead : this.readEntry();
        if (this.current == null) {
            this.group.clear();
            this.currentReading = null;
        } else {
            String reading = this.current.getReading();
            this.group.clear();

            // collect all following entries with the same reading; the first other one is kept as lookahead
            while(this.current != null && this.current.getReading().equals(reading)) {
                reading = this.current.getReading();
                this.group.add(this.current);
                this.current = this.readEntry();
                this.lookahead = this.current;
            }

            String nextReading = ReadingConverter.toAtokReading(reading);
            if (nextReading == null) {
                throw new SyncFormatException("cannot convert to ATOK reading");
            } else if (this.currentReading != null && nextReading.compareTo(this.currentReading) < 0) {
                throw new SyncIoException("tango order is illegal");
            } else {
                this.currentReading = nextReading;
            }
        }
    }

    FileCursor(File file) throws SyncFormatException, SyncIoException {
        try {
            this.reader = new BufferedReader(new FileReader(file));
            // The header length is counted in bytes while skip counts characters; the two agree
            // only while each header character is a single byte.
            this.reader.skip((long)SyncReflector.HEADER.length);
            this.next();
        } catch (IOException exception) {
            // When opening or skipping fails, next() never runs, so current is null, the group is
            // empty and atEnd() is true from the start.
            Logger.logWarn(exception.getMessage());
        }

    }
}
