/*
 * Moves the four symbol collections (general, emoticon, pictograph, other) between MyColleInit's
 * caches and a text file reached through a content Uri. Export writes each cache as a count line
 * followed by that cache's text, and import reads the same layout back in the same order, adding
 * each accepted line to the matching cache. Both exportToUri and importFromUri call reset first,
 * so the counters and messages describe only the latest run; callers read them afterwards through
 * the getters. Each rejected line becomes a message that pairs an error text with the line itself.
 */
package com.taltero.mobile.core.mycolle;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.justsystems.atokmobile.pv.service.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;

public class MycolleFileHandler {
	private MediaScannerConnection mSc;

	/**
	 * Messages from the last run, each an error string, a newline, then the rejected line;
	 * getMessage casts entries back to String.
	 */
	private ArrayList entries;

	/**
	 * Lines not added because the cache already held them, or because an earlier line of the same
	 * section found the cache full.
	 */
	private int duplicateCount;
	private int emoticonCount;
	/**
	 * Numbers of lines actually added per section by importText; mycolleCount belongs to the
	 * pictograph section.
	 */
	private int generalSymbolCount;
	private int mycolleCount;
	private int otherCount;

	/**
	 * reset here makes entries non-null before any getter runs.
	 */
	public MycolleFileHandler() {
		reset();
	}

	/**
	 * Skips lines until one parses as an integer, takes it as the section's line count, then reads
	 * exactly that many lines and returns how many were added to entry. If the text ends before a
	 * count line, nothing is read.
	 */
	private int readEntries(LineNumberReader reader, MyColleInit.CollectionCacheEntry entry, KeyboardType type,
			Context context) throws IOException {
		String line;
		int index;
		int count;
		int pos;

		pos = 0;
		count = 0;
		while ((line = reader.readLine()) != null) {
			if ((count = parseCount(line)) != -1) {
				break;
			}
		}
		// After the first failed tryAdd, later new lines of this section are not tried and fall
		// into the duplicate count. For example, with room for 2 and 5 new lines: 2 are added, the
		// third gets the max message, and the last 2 raise duplicateCount.
		boolean full = false;
		for (index = 0; index < count; ++index) {
			String entryline = reader.readLine();
			// An empty line is only logged but still uses up one of the counted slots.
			if (TextUtils.isEmpty(entryline)) {
				Logger.logInfo("MycollePorter", "format error");
			} else {
				// The checks run in order and the first match wins. Pictograph lines must contain
				// a private-use character and other sections must not. Emoticons may be up to 100
				// characters and general symbols up to 10, so an 11-character general line is
				// rejected with the length message.
				if (type == KeyboardType.SYMBOL_PICTOGRAPH && !CompatUtils.containsPrivateUseCharacter(entryline)) {
					// Only pictographs can be used here
					entries.add(context.getString(R.string.mycolle_err_invalid_pictograph) + '\n' + entryline);
				} else if (type != KeyboardType.SYMBOL_PICTOGRAPH && CompatUtils.containsPrivateUseCharacter(entryline)) {
					// We can't use mycolle elements here
					entries.add(context.getString(R.string.mycolle_err_invalid_mycolle) + '\n' + entryline);
				} else if (type == KeyboardType.SYMBOL_EMOTICON && entryline.length() > 100) {
					// This entryline is exceed emoticon limit
					entries.add(context.getString(R.string.mycolle_err_emotion_length_max, 100) + '\n' +
							entryline);
				} else if (type == KeyboardType.SYMBOL_GENERAL && entryline.length() > 10) {
					// This entryline is exceed symbol limit
					entries.add(context.getString(R.string.mycolle_err_symbol_length_max, 10) + '\n' +
							entryline);
				} else if (!entry.contains(entryline) && !full) {
					if (entry.tryAdd(entryline)) {
						// this is added
						++pos;
					} else {
						// this is not added cause mycolle max over
						entries.add(context.getString(R.string.mycolle_err_mycolle_max) + '\n' + entryline);
						full = true;
					}
				} else {
					++duplicateCount;
				}
			}
		}
		return pos;
	}

	/**
	 * Returns -1 for any non-integer line, so a literal "-1" is also passed over as if it were not
	 * a count.
	 */
	private int parseCount(String str) {
		int ret;
		try {
			ret = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			Logger.logWarn(e.getMessage());
			ret = -1;
		}
		return ret;
	}

	/**
	 * Decodes with the platform default charset, one character at a time, into a single string.
	 */
	private String readAll(FileDescriptor fd) throws IOException {
		String line;
		line = "";
		BufferedReader bufferedReader = null;
		try {
			int ch;
			StringBuilder sb;
			sb = new StringBuilder();
			bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(fd)));
			while ((ch = bufferedReader.read()) != -1) {
				sb.append((char) ch);
			}
			line = sb.toString();
		} finally {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
		}
		return line;
	}

	/**
	 * Encodes with the platform default charset via getBytes(), matching the decoding in readAll.
	 */
	private void writeAll(FileDescriptor fd, String destStr) throws IOException {
		FileOutputStream out = null;
		BufferedOutputStream bufout = null;

		out = new FileOutputStream(fd);
		bufout = new BufferedOutputStream(out);

		try {
			bufout.write(destStr.getBytes());
			bufout.flush();
		} finally {
			if (bufout != null) {
				bufout.close();
			}
		}
	}

	/**
	 * Consumes a section's count line and its lines without adding anything, so the following
	 * sections stay aligned. Returns 0, so a skipped section counts as none added.
	 */
	private int skipEntries(LineNumberReader reader) throws IOException {
		String line;
		int index;
		int count;

		count = 0;
		while ((line = reader.readLine()) != null) {
			if ((count = parseCount(line)) != -1) {
				break;
			}
		}

		for (index = 0; index < count; ++index) {
			reader.readLine();
		}

		return 0;
	}

	/**
	 * A cache of size 2 yields "2\n" followed by its toText output; readEntries relies on that
	 * leading count.
	 */
	private String serialize(MyColleInit.CollectionCacheEntry cache) {
		String outputtext;
		outputtext = cache.size() + "\n";
		outputtext += cache.toText();
		return outputtext;
	}

	/**
	 * Returns true only when the text was written and the descriptor closed without error. The
	 * scanner is connected only after a successful write.
	 */
	boolean exportToUri(Context context, Uri uri, final String ext, boolean useMediaScanner) {
		boolean retval;
		retval = false;
		ParcelFileDescriptor pfd = null;

		reset();
		try {
    		if (useMediaScanner) {
        		mSc = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {

        			@Override
        			public void onMediaScannerConnected() {
        				mSc.disconnect();
        			}

        			@Override
        			public void onScanCompleted(String path, Uri uri) {
        				String mimetype = (ext.equals("atcf")) ? "application/x-atcf" : "text/plain";
        				mSc.scanFile(uri.getPath(), mimetype);
        			}

        		});
    		}


			String outputtext;
			outputtext = buildExportText(context);

			// A null descriptor returns false; the finally block still runs with pfd null.
			pfd = context.getContentResolver().openFileDescriptor(uri, "w");
			if (pfd == null) {
				return false;
			}

			writeAll(pfd.getFileDescriptor(), outputtext);
			retval = true;
			if (useMediaScanner) {
				mSc.connect();
			}
		} catch (IOException e) {

		} finally {
			try {
				if (pfd != null) {
					pfd.close();
				}
			} catch (IOException e) {
				retval = false;
			}
		}
		return retval;
	}

	/**
	 * True means the file was read and handed to importText; rejected lines do not make it false
	 * and are reported through the messages instead.
	 */
	boolean importFromUri(Context context, Uri uri) {
		boolean retval;
		retval = false;

		reset();
		ParcelFileDescriptor pfd = null;
		try {
			String line;
			pfd = context.getContentResolver().openFileDescriptor(uri, "r");
			if (pfd == null) {
				return false;
			}
			line = readAll(pfd.getFileDescriptor());
			importText(line, context);

			retval = true;
		} catch (IOException e) {
			Logger.logWarn(e.getMessage());
			retval = false;
		} finally {
			try {
				if (pfd != null) {
					pfd.close();
				}
			} catch (IOException e) {
				Logger.logWarn(e.getMessage());
				retval = false;
			}
		}
		return retval;
	}


	/**
	 * The section order here must match the order in which importText reads.
	 */
	public String buildExportText(final Context context)
	{
		final MyColleInit mci = MyColleInit.getInstance();
		String text= "";

		text += serialize(mci.load(KeyboardType.SYMBOL_GENERAL, context));
	    text += serialize(mci.load(KeyboardType.SYMBOL_EMOTICON, context));
	    text += serialize(mci.load(KeyboardType.SYMBOL_PICTOGRAPH, context));
	    text += serialize(mci.load(KeyboardType.SYMBOL_OTHER, context));

		return text;
	}


	public int getEmoticonCount() {
		return emoticonCount;
	}

	public int getMessageCount() {
		return entries.size();
	}

	public String getMessage(int index) {
		return (String) entries.get(index);
	}

	public int getMycolleCount() {
		return mycolleCount;
	}

	public int getDuplicateCount() {
		return duplicateCount;
	}

	public int getGeneralSymbolCount() {
		return generalSymbolCount;
	}

	public int getOtherCount() {
		return otherCount;
	}


	/**
	 * Reads the sections in export order. The pictograph section is skipped when
	 * isKeyboardHapticsEnabled() is true, and the other section when isAnalyticsEnabled() is true;
	 * skipping still consumes those lines. It does not call reset, so called directly it adds to
	 * the existing messages and duplicateCount.
	 */
	public void importText(String line, Context context) {
		LineNumberReader reader = new LineNumberReader(new StringReader(line));
		final MyColleInit mci = MyColleInit.getInstance();
		try {
			generalSymbolCount = readEntries(reader, mci.load(KeyboardType.SYMBOL_GENERAL, context), KeyboardType.SYMBOL_GENERAL, context);
			emoticonCount = readEntries(reader, mci.load(KeyboardType.SYMBOL_EMOTICON, context), KeyboardType.SYMBOL_EMOTICON, context);
			if (CompatUtils.isKeyboardHapticsEnabled()) {
				mycolleCount = skipEntries(reader);
			} else {
				mycolleCount = readEntries(reader, mci.load(KeyboardType.SYMBOL_PICTOGRAPH, context), KeyboardType.SYMBOL_PICTOGRAPH, context);
			}
			if (CompatUtils.isAnalyticsEnabled()) {
				otherCount = skipEntries(reader);
			} else {
				otherCount = readEntries(reader, mci.load(KeyboardType.SYMBOL_OTHER, context), KeyboardType.SYMBOL_OTHER, context);
			}
		} catch (IOException e) {
			// impossible
			entries.add(context.getString(R.string.mycolle_err_unknown_import));
		}
	}

	public void reset() {
		duplicateCount = 0;
		mycolleCount = 0;
		otherCount = 0;
		emoticonCount = 0;
		generalSymbolCount = 0;

		entries = new ArrayList();
	}

}
