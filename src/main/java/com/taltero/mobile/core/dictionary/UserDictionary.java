/*
 * Base type for user-dictionary access. open builds a concrete instance through AppBridge, loads
 * the engine configuration from a raw resource the first time it is needed, caches it in a static
 * field, and initialises the instance with it. Initialisation opens the shared AtokEngine, sets
 * its operator code from the keyboard settings and, when licensed, obtains an engine session.
 * Callers pair open with close, which releases the engine and clears both handles. Word access,
 * editing, commit and reload are left to subclasses.
 */
package com.taltero.mobile.core.dictionary;

import android.content.Context;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.EngineSession;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.OperatorUtil;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.Logger;
import com.justsystems.atokmobile.pv.service.R;

import config.AppBridge;
import config.DictionaryConfig;
import config.PropertiesDictionaryConfig;

import java.io.IOException;
import java.io.InputStream;

/**
 * ユーザー辞書の操作を司るクラス。
 */
public abstract class UserDictionary {

	/**
	 * Shared by all instances and filled on the first open; later opens reuse it without reading
	 * the resource again.
	 */
	private static DictionaryConfig dictData;
	protected AtokEngine engine;
	protected EngineSession engineHandle;

	/**
	 * ユーザー辞書を開き、本クラスを返す。
	 */
	public static UserDictionary open(Context c) {
		UserDictionary self = AppBridge.createDictionary();

		if (dictData == null) {
			InputStream stream = null;
			try {
				stream = c.getResources().openRawResource(R.raw.atokengine);
				dictData = PropertiesDictionaryConfig.create(stream);
			} catch (IOException e) {
				// A configuration that cannot be read is turned into an unchecked exception, so
				// open never declares IOException.
				throw new IllegalStateException(e);
			} finally {
				// The stream is closed on both success and failure, and an error during close is
				// ignored.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException ignored) {
					}
				}
			}
		}

		try {
			self.init(c, dictData);
			Logger.logVerbose("UserDictionary", "opened");
		} catch (IOException e) {
			// 初期化できない場合は致命的なので
			throw new IllegalStateException(e);
		}
		return self;
	}

	/** ユーザー辞書を閉じる */
	public void close() {
		// A null engine means init never succeeded or close already ran, so calling close again
		// does nothing.
		AtokEngine current = engine;
		if (current == null) {
			return;
		}

		try {
			// A failed release is ignored, and both handles are still cleared, which lets a later
			// init open the engine again.
			current.release();
		} catch (IOException ignored) {
		}

		this.engine = null;
		this.engineHandle = null;
	}

	/** 指定位置の単語を取得 */
	public abstract Word getWord(int index);

	/** 単語数を取得 */
	public abstract int getWordCount();

	/** 指定位置の単語を削除 */
	public abstract boolean removeWord(int i) throws IOException;

	/** 指定の単語を削除 */
	public abstract boolean removeWord(Word w) throws IOException;

	/** 単語を新しく登録する。負値はエラー */
	public abstract int registerWord(Word w);

	abstract int validateWord(Word w) throws IOException;

	/** 指定位置の単語を新しい単語に変更する。負値はエラー */
	public abstract int updateWord(int i, Word w);

	abstract double getWeight(Context c);

	/** ユーザー辞書の変更を確定する */
	public abstract void commit() throws IOException;

	/** ユーザー辞書を再読み込みする */
	public abstract void reload();

	public abstract void restore(Context c);

	// 以降内部実装
	void init(Context c, DictionaryConfig data) throws IOException {
		// Calling init on an instance that already holds an engine does nothing, so the session
		// and operator setup run once per open.
		if (engine != null) {
			return;
		}

		AtokEngine ae = AtokEngine.getInstance();
		// Only a positive result from open counts as success; zero or a negative value throws
		// IOException, which open turns into IllegalStateException. The selection is reset only on
		// success.
		if (ae.open(c, data, AtokEngine.getLicense()) > 0) {
			selectedIndex = -1;
			this.engine = ae;
		} else {
			throw new IOException("engine open failed");
		}

		int code = OperatorUtil.carrierToCode(new KeyboardSettings(c).getOperatorType());
		engine.initOperator(code);

		// The session is fetched only when licensed and not yet held, so engineHandle stays null
		// on unlicensed installs.
		if (CompatUtils.isLicensed() && engineHandle == null) {
			engineHandle = AtokEngine.getEngineSession(c);
		}
	}

	/**
	 * -1 means no word is selected; init resets it to that value.
	 */
	protected int selectedIndex = -1;
}
