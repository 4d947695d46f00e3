/*
 * Walks a user dictionary word by word and hands out sync entries in groups, each group holding
 * the entries of consecutive words that share one reading. current() lazily fills the pending list
 * from the dictionary position, next() drops the group and loads the following one, and
 * currentReading() caches the converted reading of the group's head entry until next() clears it.
 * Words whose text has an unpaired surrogate are skipped. close() releases the dictionary.
 */
package app.sync;

import android.content.Context;
import android.text.TextUtils;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.dictionary.UserDictionary;
import com.taltero.mobile.core.sync.SyncWordEntry;

import java.util.ArrayList;
import java.util.List;

class WordCandidateCursor implements SyncReflector.SyncCursor {
  private String cachedReading;
  private UserDictionary dictionary;
  private List<SyncWordEntry> candidates;
  /**
   * Position of the next dictionary word not yet read into candidates; after a group is loaded it
   * rests on the first word of the following group.
   */
  private int index;

  WordCandidateCursor(Context context) {
    candidates = new ArrayList<SyncWordEntry>();
    dictionary = UserDictionary.open(context);
    index = 0;
  }

  private int getWordCount() {
    return dictionary == null ? 0 : dictionary.getWordCount();
  }

  /**
   * Returns true for a low surrogate not preceded by a high one, or a high surrogate not followed
   * by a low one, so a lone high surrogate at the end of the text counts as broken.
   */
  private boolean hasBrokenSurrogate(String text) {
    char[] chars = text.toCharArray();
    int index = 0;
    for (char c : chars) {
      if (Character.isLowSurrogate(c)) {
        if (index == 0 ||
            !Character.isHighSurrogate(chars[index - 1])) {
          return true;
        }
      } else if (Character.isHighSurrogate(c)) {
        if (index == chars.length - 1 ||
            !Character.isLowSurrogate(chars[index + 1])) {
          return true;
        }
      }
      ++index;
    }
    return false;
  }

  // SyncReflector.SyncCursor ////////////////////////////////////////

  @Override
  public SyncWordEntry current() {
    if (atEnd()) {
      return null;
    } else if (candidates.size() > 0) {
      return candidates.get(0);
    }
    // Collect the entries of consecutive words that share one reading.
    String targetReading = null;
    while (index < getWordCount()) {
      Word word = dictionary.getWord(index);
      // A skipped word still advances index, so it is never revisited.
      if (hasBrokenSurrogate(word.getText()) == false) {
        if (targetReading == null ||
            targetReading.equals(word.getReading())) {
          SyncWordEntry[] entries =
              SyncWordEntry.createEntries(BaseAtok.getContext().getApplicationContext(), word);
          int subIndex = 0;
          for (SyncWordEntry entry : entries) {
            // Inserting from position 0 for each word puts a later word's entries ahead of earlier
            // ones: entries a1,a2 and then b1,b2 give [b1,b2,a1,a2].
            candidates.add(subIndex, entry);
            ++subIndex;
          }
          targetReading = word.getReading();
        } else {
          // index is left on this word so the next call to current() starts the new group with it.
          break;
        }
      }
      ++index;
    }
    return candidates.size() == 0 ? null : candidates.get(0);
  }

  @Override
  public String currentReading() {
    if (TextUtils.isEmpty(cachedReading)) {
      SyncWordEntry currentWord = current();
      if (currentWord == null) {
        return null;
      }
      cachedReading = ReadingConverter.convertReading(currentWord.getReading());
    }
    return cachedReading;
  }

  @Override
  public boolean atEnd() {
    return candidates.size() == 0 &&
        index >= getWordCount();
  }

  @Override
  public void close() {
    if (dictionary != null) {
      dictionary.close();
    }
  }

  @Override
  public boolean containsEntry(String text, SyncWordEntry entry) {
    for (SyncWordEntry candidate : candidates) {
      if (candidate.equals(entry)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public List<SyncWordEntry> pendingEntries() {
    return candidates;
  }

  @Override
  public void next() {
    candidates.clear();
    current();
    // Cleared so currentReading() converts the reading of the newly loaded group.
    cachedReading = null;
  }
}
