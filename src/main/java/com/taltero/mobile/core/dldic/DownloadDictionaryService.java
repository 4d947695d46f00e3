/*
 * A background service that keeps the app's private ".dldic" directory in step with the dictionary
 * providers chosen in the default preferences. A Handler task every 30 minutes, package broadcasts
 * and media broadcasts call checkDictionaries. That method runs the single DictUpdateTask on a new
 * thread, or flags one rerun if a run is active. Each run reads the chosen service names and
 * gathers their DictData through DictInfoLoader within 30 seconds. It then writes, deletes or
 * keeps each ".aad" file, prunes other files, saves the version index when it differs, and sets an
 * updated flag in a separate preference file if anything changed.
 */
package com.taltero.mobile.core.dldic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.taltero.mobile.core.common.CommonConstants;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.Logger;
import com.justsystems.atokmobile.pv.service.R;
import dictionary.DictionaryRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ダウンロード辞書を管理するサービスです。<br>
 * 一定間隔で辞書プロバイダのスキャンを行います。<br>
 */
public final class DownloadDictionaryService extends Service {
	/**
	 * スキャン排他ロック
	 */
	static final Object lock = new Object();

	/**
	 * Created in onCreate on the creating thread's looper; it drives periodicTask.
	 */
	private Handler handler;
	private Runnable periodicTask;

	/**
	 * One task instance reused by every worker thread; each run overwrites its fields.
	 */
	private DictUpdateTask dictLoader;
	/**
	 * Non-null while a run is in progress; the task clears it when it finishes.
	 */
	private Thread checkThread;
	private final LocalBinder binder = new LocalBinder();
	/**
	 * Set when a check is requested during a run. The finishing run consumes it and starts one
	 * more check, so several requests collapse into a single rerun.
	 */
	private boolean recheckPending = false;

	/**
	 * Guards the task's DictInfoLoader, which both the worker thread and onDestroy touch.
	 */
	private static final Object resLock = new Object();

	/**
	 * Computed once when the class loads. Its length is the number of dictionary preference slots
	 * that are loaded and saved.
	 */
	static final int[] dictResIds = getDictResIds();

	/**
	 * 辞書設定のリソースIDを取得
	 * @return 辞書設定のリソースID一覧
	 */
	private static int[] getDictResIds() {
		// Tablets get two slots and rooted devices none, so every slot loop is skipped there; all
		// other devices get ten.
		if (CompatUtils.isTablet()) {	//タブレットの場合
			return new int[]{
				R.string.pref_dic_download_1,	//辞書1
				R.string.pref_dic_download_2	//辞書2
			};
		}

		//root化の場合
		if (CompatUtils.isRooted()) {
			return new int[]{};
		}

		return new int[]{
			R.string.pref_dic_download_1,
			R.string.pref_dic_download_2,
			R.string.pref_dic_download_3,
			R.string.pref_dic_download_4,
			R.string.pref_dic_download_5,
			R.string.pref_dic_download_6,
			R.string.pref_dic_download_7,
			R.string.pref_dic_download_8,
			R.string.pref_dic_download_9,
			R.string.pref_dic_download_10
		};

	}

	private class DictUpdateTask implements Runnable {

		private final Context context;
		/**
		 * Service names read from preferences at the start of each run.
		 */
		private List installedPackages = null;
		/**
		 * Maps service name to DictData from the last load. It is null when the load timed out or
		 * was interrupted.
		 */
		private Map dictMap = null;
		private DictInfoLoader dictLoader;
		private List dictEntries = null;
		private List pendingEntries = null;
		private String dirPath = null;

		private DictUpdateTask(Context context) {
			this.context = context;
		}

		/**
		 * 不要なローカルファイルを削除します。
		 */
		private boolean removeStaleFiles() {
			boolean result = false;
			File dir = new File(dirPath);

			// Keeps index.xml, plus each ".aad" file whose base name is still chosen, and deletes
			// anything else, including stray ".tmp" files. For example, "x.aad" is deleted once
			// "x" is no longer chosen. Returns whether anything was deleted.
			for (File child : dir.listFiles()) {
				String fn = child.getName();

				// 辞書情報ファイルは残す
				if ("index.xml".equals(fn)) {
					continue;
				} else if (!fn.endsWith(".aad")) {
					child.delete();
					result = true;
				} else {
					String ip = fn.substring(0, fn.lastIndexOf(".aad"));
					if (!installedPackages.contains(ip)) {
						child.delete();
						result = true;
					}
				}

			}
			return result;
		}

		/**
		 * ローカルファイル更新します。
		 */
		private void waitAndWriteFile(String installedPackage) {
			// Retries once after 100 ms. A second failure is not reported, and the caller still
			// records an index entry.
			if (!writeDictFile(installedPackage)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}

				writeDictFile(installedPackage);
			}
		}

		/**
		 * 必要に応じてローカル辞書と辞書情報ファイルを更新します。
		 */
		private void syncDictionaries() {
			// The previously saved index, compared with pendingEntries at the end to decide
			// whether to save.
			dictEntries = DictionaryIndex.loadDictionaries(context);
			pendingEntries = new ArrayList();

			prepareDir();
			boolean writing = false;

			// Per chosen service: file present and disabled means delete; present with a version
			// differing from the index means rewrite; present and unchanged means keep; absent and
			// enabled means write; absent and disabled means nothing. Only kept or written files
			// get index entries.
			for (String installedPackage : (List<String>) installedPackages) {

				if (hasLocalFile(installedPackage)) {
					// Also true when the provider returned no data, since isFlagged is false for a
					// missing entry, so that file is deleted.
					if (isNotFlagged(installedPackage)) {
						deleteWithRetry(installedPackage);
						writing = true;
					} else if (isVersionChanged(installedPackage)) {
						// Reached only when the service is enabled, so dictMap has data for it.
						waitAndWriteFile(installedPackage);
						pendingEntries.add(toVersionEntry(installedPackage));
						writing = true;
					} else {
						// 変更なし
						pendingEntries.add(toVersionEntry(installedPackage));
					}
				} else if (isFlagged(installedPackage)) {
					waitAndWriteFile(installedPackage);
					pendingEntries.add(toVersionEntry(installedPackage));
					writing = true;
				}
			}

			// 必要なファイルのみ残す
			if (removeStaleFiles()) {
				writing = true;
			}

			// 辞書情報ファイルの更新判定
			if (!DictionaryIndex.sameDictionaries(dictEntries, pendingEntries)) {
				// Saves only when the entries differ, which also avoids setting the updated flag
				// for nothing.
				DictionaryIndex.saveDictionaries(context, pendingEntries);
				writing = true;
			}

			if (writing) {
				markUpdated();
			}
		}

		/**
		 * 最新辞書のバージョン情報を生成
		 */
		private DictionaryRecord toVersionEntry(String packageName) {
			String fng = toFileName(packageName);
			// Queries the package manager on every call; the version is 0 when no provider
			// matches.
			int vc = getVersionCode(packageName);
			DictionaryRecord entry = new DictionaryRecord(fng, vc);
			return entry;
		}

		/**
		 * ローカルディレクトリの準備
		 */
		private void prepareDir() {
			// Every path helper builds on dirPath, so this must run before hasLocalFile,
			// getFilePath and removeStaleFiles.
			dirPath = context.getFilesDir().getAbsolutePath() + File.separator
				+ ".dldic";
			File dir = new File(dirPath);
			if (!dir.exists()) {
				dir.mkdir();
			}
		}

		/**
		 * ファイル削除リトライ
		 */
		private void deleteWithRetry(String packageName) {
			if (!deleteFile(packageName)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}

				deleteFile(packageName);
			}
		}

		/**
		 * ローカル辞書有無
		 */
		private boolean hasLocalFile(String packageName) {
			return new File(getFilePath(packageName)).exists();
		}

		/**
		 * 辞書プロバイダの情報を検索します。
		 */
		private DictionaryInfo findDictionaryInfo(String packageName) {
			for (Iterator i =
				DictInfoLoader.queryDictProviders(context)
					.iterator(); i.hasNext();) {
				DictionaryInfo info = (DictionaryInfo) i.next();
				// The argument is compared against the service class name, not the package name.
				if (packageName.equals(info.serviceName)) {
					return info;
				}
			}
			return null;
		}

		/**
		 * 辞書プロバイダのバージョンコードを取得します。
		 * @param packageName
		 * @return
		 */
		private int getVersionCode(String packageName) {
			DictionaryInfo info = findDictionaryInfo(packageName);

			if (info != null) {
				PackageManager pm = context.getPackageManager();
				try {
					PackageInfo packageInfo =
						pm.getPackageInfo(info.packageName, PackageManager.GET_SERVICES);
					// The versionCode of the package hosting the service; isVersionChanged
					// compares it with the index.
					return packageInfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
				}
			}

			return 0;
		}

		/**
		 * ファイル名に変換
		 */
		private String toFileName(String installedPackage) {
			return installedPackage + ".aad";
		}

		/**
		 * フルファイル名に変換
		 */
		private String getFilePath(String installedPackage) {
			String fileName = toFileName(installedPackage);
			return dirPath + File.separator + fileName;
		}

		/**
		 * 辞書情報を検索
		 */
		private DictionaryRecord findVersionEntry(String installedPackage) {
			DictionaryRecord result = null;
			String fn = toFileName(installedPackage);
			// Index entries are matched by the file name "<service>.aad".
			for (DictionaryRecord entry : (List<DictionaryRecord>) dictEntries) {
				if (fn.equals(entry.fileName)) {
					result = entry;
					break;
				}
			}
			return result;
		}

		/**
		 * 辞書ファイルを更新します。
		 */
		private boolean writeDictFile(String installedPackage) {
			String fp = getFilePath(installedPackage);
			String tp = fp + ".tmp";
			File dstFile = new File(fp);
			File tmpFile = new File(tp);
			FileOutputStream fos = null;
			try {
				DictData dictData = (DictData) dictMap.get(installedPackage);
				fos = new FileOutputStream(tmpFile);
				fos.write(dictData.data);
				return tmpFile.renameTo(dstFile);

			} catch (IOException e) {
				Logger
					.logInfo(
						DownloadDictionaryService.this,
						"innerCreate : " + e.getLocalizedMessage());
			} finally {
				if (tmpFile.exists()) {
					tmpFile.delete();
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}

			return false;
		}

		/**
		 * 辞書ファイルを削除します。
		 */
		private boolean deleteFile(String installedPackage) {
			String fp = getFilePath(installedPackage);
			File dstFile = new File(fp);

			// A file that does not exist counts as deleted.
			return dstFile.exists() ? dstFile.delete() : true;
		}

		/**
		 * 辞書が有効か判定
		 * @param installedPackage
		 * @return 有効であればtrue
		 */
		private boolean isFlagged(String installedPackage) {
			DictData data = (DictData) dictMap.get(installedPackage);

			if (data != null) {
				return data.enabled;
			}
			return false;
		}

		/**
		 * 辞書が有効でないか判定
		 * @param installedPackage パッケージ名称
		 * @return true 有効でない
		 */
		private boolean isNotFlagged(String installedPackage) {
			return !isFlagged(installedPackage);
		}

		/**
		 * バージョンが更新したかチェック
		 * @param installedPackage パッケージ名称
		 * @return trueはは更新した
		 */
		private boolean isVersionChanged(String installedPackage) {
			DictionaryRecord oldEntry =
				findVersionEntry(installedPackage);

			// A missing index entry counts as version 0, so a provider whose version also reads 0
			// is treated as unchanged.
			int oldVersion = (oldEntry != null) ? oldEntry.versionCode : 0;
			int newVersion = getVersionCode(installedPackage);
			return oldVersion != newVersion;
		}

		/**
		 * 辞書情報を読み込みます。
		 */
		private void fetchDictData() {
			boolean timeout = false;
			synchronized (lock) {
				// Nulled first, so a timeout or interrupt leaves it null, which run treats as
				// failure.
				dictMap = null;

				int mills = 0;
				// Polls every 100 ms and counts only sleep time, so about 300 polls use up the
				// 30-second budget.
				long at = 30 * 1000; // 30 sec
				synchronized (resLock) {
					dictLoader = new DictInfoLoader(context);
					// Passes a copy of the chosen names, so the loader binds only to those
					// services.
					dictLoader
						.startLoading(new HashSet(installedPackages));
				}
				while (true) {
					synchronized (resLock) {
						if (dictLoader.isLoaded()) {
							break;
						}
					}
					if (mills >= at) {
						timeout = true;
						break;
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// On interrupt the bindings are cancelled and dictMap stays null.
						synchronized (resLock) {
							dictLoader.cancelAll();
						}
						return;
					}
					mills += 100;
				}

				synchronized (resLock) {
					if (timeout) {
						dictLoader.cancelAll();
					} else {
						dictMap = dictLoader.getResultsCopy();
					}
				}
			}
		}

		/**
		 * 辞書データの更新を設定に反映します。<br>
		 */
		private void markUpdated() {
			SharedPreferences etp =
				context.getApplicationContext().getSharedPreferences(
					context.getString(R.string.prefname_eternal),
					MODE_PRIVATE);
			String flag = context.getString(R.string.pref_dic_download_updated);
			// commit writes synchronously on the worker thread.
			etp.edit().putBoolean(flag, true).commit();
		}

		public void run() {

			installedPackages = loadInstalledDictionaries(context);
			fetchDictData();

			if (dictMap == null) {
				Logger.logInfo(DownloadDictionaryService.this, "scan time out");
				// Clearing checkThread lets the next checkDictionaries start a new thread. This
				// early return does not consume recheckPending.
				checkThread = null;
				return;
			}

			syncDictionaries();

			checkThread = null;
			// The worker thread requests the rerun itself; with checkThread already cleared,
			// checkDictionaries starts a fresh thread.
			if (DownloadDictionaryService.this.recheckPending) {
				DownloadDictionaryService.this.recheckPending = false;
				DownloadDictionaryService.this.checkDictionaries();
			}
		}

	}

	/**
	 * 設定値からインストールした辞書のパッケージ名を列挙します。<br>
	 * 
	 * @return インストールした辞書のパッケージ名称
	 */
	static List loadInstalledDictionaries(Context context) {
		// Reads the slots in order and skips empty and duplicate values. For example, slots "a",
		// "", "a", "b" give [a, b].
		List installedPackages = new ArrayList();

		Resources rsrc = context.getResources();
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		for (int resId : dictResIds) {
			String key = rsrc.getString(resId);
			String value = prefs.getString(key, "");
			if (value != null && !"".equals(value) && !installedPackages.contains(value)) {
				installedPackages.add(value);
			}
		}
		return installedPackages;
	}

	private void addInstalledDictionary(Context context, Intent intent) {
		Uri uri = intent.getData();
		// For package broadcasts the scheme-specific part of the data URI is the package name.
		String packageName = uri.getSchemeSpecificPart();

		List providers = DictInfoLoader.queryDictProviders(context);

		List installedPackages = new ArrayList();
		for (Iterator i = providers.iterator(); i.hasNext();) {
			DictionaryInfo info = (DictionaryInfo) i.next();
			if (info.packageName.equals(packageName)) {
				// A package may host several providers, and every one of its services is added.
				installedPackages.add(info.serviceName);
			}
		}
		if (installedPackages.size() == 0) {
			return;
		}

		if (CompatUtils.isTablet()) {
			Toast toast =
				Toast.makeText(
					context,
					R.string.dldic_installed_message,
					Toast.LENGTH_LONG);

			toast.show();
		}

		// 設定を更新
		List prev = loadInstalledDictionaries(context);
		for (Iterator i = installedPackages.iterator(); i.hasNext();) {
			String installedDic = (String) i.next();
			if (!prev.contains(installedDic)) {
				prev.add(installedDic);
			}
		}
		// Saves only if all names fit in the slots; otherwise preferences are unchanged, but a
		// check still runs.
		if (prev.size() <= dictResIds.length) {
			saveDictionaries(context, prev);
		}

		checkDictionaries();
	}

	private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Logger.logVerbose(DownloadDictionaryService.this, "onReceive : "
				+ intent.getAction().toString());

			// PACKAGE_REMOVED and the media actions only trigger a check.
			if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
				addInstalledDictionary(context, intent);
			} else {
				checkDictionaries();
			}
		}
	};

	private void registerPackageReceiver() {
		IntentFilter packageFilter = new IntentFilter();

		packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
		packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
		// The filter accepts both schemes: package actions carry "package:" URIs and the media
		// actions "file:" URIs.
		packageFilter.addDataScheme("package");

		packageFilter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
		packageFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
		packageFilter.addDataScheme("file");

		// Register the receiver
		if (CompatUtils.isApi33OrNewer()) {
			// RECEIVER_NOT_EXPORTED exists from API 33, so older versions use the two-argument
			// overload.
			registerReceiver(packageReceiver, packageFilter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(packageReceiver, packageFilter);
		}
	}

	/**
	 * 設定値に利用する辞書パッケージ名を保存します。<br>
	 * 
	 * @param installedPackages 保存するパッケージ名称
	 * @return 設定を更新した場合true
	 */
	static boolean saveDictionaries(Context context, List installedPackages) {
		Resources rsrc = context.getResources();
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		List prev = loadInstalledDictionaries(context);

		// List.equals is order-sensitive, so the same names in another order are still rewritten.
		if (prev.equals(installedPackages)) {
			return false;
		}

		for (int i = 0, j = dictResIds.length; i < j; i++) {
			int id = dictResIds[i];
			String key = rsrc.getString(id);
			// Slot i gets the i-th name or an empty string, and names beyond the slot count are
			// dropped. For example, 3 names and 2 slots keep the first two.
			String value =
				installedPackages.size() > i
					? (String) installedPackages.get(i)
					: "";
			prefs.edit().putString(key, value).commit();

		}

		return true;
	}

	/**
	 * コンフィグを取得します。
	 * @return 常にnull
	 */
	static CommonConstants getDefaultConfig() {
		return null;
	}

	/**
	 * 辞書データチェックをします。
	 */
	public synchronized void checkDictionaries() {

		Logger.logVerbose(this, "checkDictionaries");

		// Synchronized on the service, so two concurrent requests cannot both start a thread;
		// later requests only set recheckPending.
		if (checkThread == null) {
			checkThread = new Thread(dictLoader);
			checkThread.start();
		} else {
			recheckPending = true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Logger.logVerbose(this, "onBind");

		return binder;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		Logger.logVerbose(this, "onCreate");

		super.onCreate();

		registerPackageReceiver();
		handler = new Handler();

		periodicTask = new Runnable() {
			public void run() {
				getDefaultConfig();
				DownloadDictionaryService.this.checkDictionaries();

				// Reposts itself every 30 minutes; onCreate posts the first run with no delay.
				handler.postDelayed(this, 30 * 60 * 1000);
			}
		};

		// Created before the first post, so the periodic check has a task to run.
		dictLoader = new DictUpdateTask(this);
		handler.postDelayed(periodicTask, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		Logger.logVerbose(this, "onDestroy");

		super.onDestroy();

		unregisterReceiver(packageReceiver);

		// Stops future periodic checks. A worker that is already running is not stopped; only its
		// loader's bindings are cancelled.
		handler.removeCallbacks(periodicTask);

		if (dictLoader != null) {
			synchronized (resLock) {
				DictInfoLoader loader = dictLoader.dictLoader;
				if (loader != null) loader.cancelAll();
			}
			dictLoader = null;
		}
	}

	/**
	 * ローカルBinder実装クラス
	 */
	public class LocalBinder extends Binder {
		/**
		 * Gives clients in the same process the service instance directly.
		 */
		public DownloadDictionaryService getService() {
			return DownloadDictionaryService.this;
		}
	}

}
