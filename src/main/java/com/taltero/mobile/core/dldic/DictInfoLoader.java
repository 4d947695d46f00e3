/*
 * Collects dictionary data from the services that answer the IDicProvider intent, optionally only
 * those whose service class name is in a given set. startLoading creates one ProviderConnection
 * per matching service and binds them all. Each connection, once connected, calls getDicInfo,
 * stores the DictData under the service class name, unbinds itself and re-evaluates completion.
 * Callers poll isLoaded and then take getResultsCopy, or stop everything with cancelAll. The
 * loader's and the connections' mutable state is guarded by one static lock.
 */
package com.taltero.mobile.core.dldic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.taltero.mobile.core.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ダウンロード辞書取得クラス
 */
public final class DictInfoLoader {
	private final Context context;
	/**
	 * Static, so one monitor serialises every loader instance and every connection in the process.
	 */
	private static final Object lock = new Object();

	/**
	 * Maps service class name to DictData. startLoading replaces it with a new empty map.
	 */
	private Map results;
	/**
	 * Holds the current load's connections so cancelAll can unbind them. It is null before the
	 * first load and after cancelAll.
	 */
	private ArrayList loaders;
	private boolean loading;
	private boolean cancelled;

	/**
	 * コンストラクタ
	 */
	public DictInfoLoader(Context context) {
		this.context = context;
	}

	static final Map getResults(DictInfoLoader dictInfoLoader) {
		return dictInfoLoader.results;
	}

	static final boolean checkAllLoaded(DictInfoLoader dictInfoLoader) {
		return dictInfoLoader.isAllLoaded();
	}

	static final Object getLock() {
		return lock;
	}

	/**
	 * One binding to one provider service. boundContext doubles as the bound flag: it is non-null
	 * between bind and unbind, so unbinding happens at most once, whether cancel, completion or
	 * disconnect comes first.
	 */
	private final class ProviderConnection implements ServiceConnection {
		private final String packageName;
		private final String serviceName;
		private Context boundContext;

		ProviderConnection(String packageName, String serviceName) {
			this.packageName = packageName;
			this.serviceName = serviceName;
		}

		void unbind() {
			synchronized (DictInfoLoader.getLock()) {
				if (boundContext != null) {
					try {
						// unbindService throws IllegalArgumentException for a connection it does
						// not know. The exception is logged, not rethrown, so cancelAll still
						// reaches the remaining connections.
						boundContext.unbindService(this);
					} catch (IllegalArgumentException e) {

						Logger
							.logFatal(
								"DlDicInfoLoader#cancel()",
								e.getLocalizedMessage());
					}
					boundContext = null;
				}
			}

		}

		void bind(Context context) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(packageName, serviceName));
			synchronized (DictInfoLoader.getLock()) {
				// Set under the lock before binding, so a connection callback on another thread
				// finds the context.
				boundContext = context;
				context
					.bindService(intent, this, Context.BIND_AUTO_CREATE);
			}
		}

		public void onServiceConnected(ComponentName name, IBinder binder) {

			ClassLoader cl = null;
			synchronized (DictInfoLoader.getLock()) {
				// A null context means the connection was cancelled or disconnected before this
				// callback, so the result is not fetched.
				if (boundContext == null) {
					return;
				}
				cl = boundContext.getClassLoader();
			}

			try {
				IDicProvider provider = IDicProvider.Stub.asInterface(binder);
				// Uses the bound context's class loader so the bundle can unparcel DicParcelable.
				Bundle bundle = new Bundle(cl);
				// The remote call runs outside the lock, so a slow provider does not hold up
				// cancelAll or isLoaded.
				provider.getDicInfo(bundle);
				DicParcelable info =
					(DicParcelable) bundle
						.getParcelable("dldic");
				// A provider that supplies no "dldic" entry adds no result, so results stays
				// smaller than loaders and isLoaded stays false for this load unless it is
				// cancelled.
				if (info == null) {
					return;
				}

				DictData dictData = info.toDictData();
				synchronized (DictInfoLoader.getLock()) {
					// Keyed by the component's class name, which is the same value startLoading
					// filters on.
					DictInfoLoader.getResults(DictInfoLoader.this)
						.put(name.getClassName(), dictData);
				}
			} catch (RemoteException e) {
			} finally {

				// Runs after success, a missing entry or a RemoteException alike, so every
				// connection unbinds after its single attempt.
				synchronized (DictInfoLoader.getLock()) {
					if (boundContext != null) {
						try {
							boundContext.unbindService(this);
						} catch (IllegalArgumentException e) {

							Logger
								.logFatal(
									"DlDicInfoLoader#unbindService()",
									e.getLocalizedMessage());

						}
						boundContext = null;
					}
					DictInfoLoader.checkAllLoaded(DictInfoLoader.this);
				}
			}
		}

		/**
		 * Dropping the context makes any later onServiceConnected for this connection return
		 * without fetching.
		 */
		public void onServiceDisconnected(ComponentName name) {
			synchronized (DictInfoLoader.getLock()) {
				boundContext = null;
			}
		}
	}

	/**
	 * 辞書プロバイダの情報を取得します。
	 * 
	 * @param context コンテキスト
	 * @return 辞書プロバイダ情報
	 */
	public static final List queryDictProviders(Context context) {
		// Lists each matching service as a DictionaryInfo of package, service class name and
		// label, without binding to any of them.
		List installedDics = new ArrayList();

		Intent intent = new Intent(IDicProvider.class.getName());
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentServices(intent, 0);

		for (int i = 0, j = list.size(); i < j; i++) {
			ResolveInfo info = list.get(i);
			ServiceInfo serviceInfo = info.serviceInfo;
			String packageName = serviceInfo.packageName;
			String serviceName = serviceInfo.name;
			String label =
				serviceInfo.loadLabel(pm).toString();

			DictionaryInfo dicInfo =
				new DictionaryInfo(
					packageName,
					serviceName,
					label);
			installedDics.add(dicInfo);

		}
		return installedDics;
	}

	// -------------------------------------- loaders -------------------------

	private boolean isAllLoaded() {
		// Callers hold the lock. The load counts as done when it was cancelled, when no load has
		// set its state, or when there is one result per connection. For example, 3 connections
		// with 2 results gives false.
		if (cancelled) {
			return true;
		}

		// ロード対象がなければロード済とみなす
		if (loaders == null || results == null) {
			return true;
		}
		final int dicSize = loaders.size();

		if (results.values().size() != dicSize) {
			return false;
		}

		return true;
	}

	/**
	 * ロードをキャンセルします。
	 */
	public void cancelAll() {
		// cancelled stays true until the next startLoading, so isLoaded reports true for a
		// cancelled load while results keeps whatever arrived.
		synchronized (DictInfoLoader.lock) {
			this.cancelled = true;
			this.loading = false;
			if (this.loaders != null) {
				for (Iterator i = loaders.iterator(); i.hasNext();) {
					ProviderConnection pc =
						(ProviderConnection) i
							.next();
					pc.unbind();
				}
				loaders.clear();
				loaders = null;
			}
		}
	}

	/**
	 * ロード結果を取得します。
	 * 
	 * @return ロード結果
	 */
	public Map getResultsCopy() {
		synchronized (DictInfoLoader.lock) {
			if (this.results != null) {
				// Copied under the lock, so the caller gets a snapshot that later connection
				// callbacks do not change.
				return new ConcurrentHashMap(results);
			}

			return new HashMap();
		}
	}

	/**
	 * ロード済を判定します。
	 * 
	 * @return ロード済であればtrue
	 */
	public boolean isLoaded() {
		synchronized (DictInfoLoader.lock) {
			return isAllLoaded();
		}
	}

	/**
	 * ロードを開始します。<br>
	 * 
	 * @param installedServices 辞書サービス名一覧
	 */
	public void startLoading(Set installedServices) {

		// ロード中であればキャンセル
		synchronized (DictInfoLoader.lock) {
			// cancelAll takes the same monitor again; Java monitors are reentrant, so this does
			// not block.
			if (loading) {
				cancelAll();
			}
		}

		// A null set loads every provider. An empty set loads nothing and leaves the previous
		// state as it was.
		final boolean loadAll = installedServices == null;

		if (loadAll || installedServices.size() != 0) {
			synchronized (DictInfoLoader.lock) {
				loading = true;
				cancelled = false;
				results = new HashMap();
			}

			Intent intent = new Intent(IDicProvider.class.getName());

			Context context = this.context;
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> list = pm.queryIntentServices(intent, 0);

			final int dicSize = list.size();
			ArrayList tmpLoaders = new ArrayList();

			for (int i = 0; i < dicSize; i++) {
				ResolveInfo info = list.get(i);
				ServiceInfo serviceInfo = info.serviceInfo;
				String packageName = serviceInfo.packageName;
				String serviceName = serviceInfo.name;

				// Filters on service class name, not package name. If nothing matches, loaders
				// ends up empty and isLoaded reports true once it is set.
				if (loadAll || installedServices.contains(serviceName)) {
					tmpLoaders.add(new ProviderConnection(
						packageName,
						serviceName));
				}

			}

			// Binding happens under the lock, so no connection can store a result or check
			// completion before loaders is in place.
			synchronized (DictInfoLoader.lock) {
				loaders = tmpLoaders;
				for (Iterator i = loaders.iterator(); i.hasNext();) {
					ProviderConnection pc =
						(ProviderConnection) i
							.next();
					pc.bind(context);
				}
			}
		}
	}
}
