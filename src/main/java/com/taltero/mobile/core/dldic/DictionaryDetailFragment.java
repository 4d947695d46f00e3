/*
 * Shows the details page for one downloadable dictionary inside a WebView. onCreateView shows a
 * cancelable progress dialog and starts a background task. That task holds
 * DownloadDictionaryService.lock and waits up to 30 s for a DictInfoLoader to fetch the named
 * dictionary's data. It then recreates a private details directory, writes the fetched bytes there
 * as a zip and extracts it. Back on the UI thread it loads index.html, or shows a failure toast
 * and clears the back stack. The static lock guards the task's loader field, which onDestroy
 * cancels before nulling downloadTask so that onPostExecute skips the display step.
 */
package com.taltero.mobile.core.dldic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.common.ParallelTask;
import com.taltero.mobile.core.service.BaseAtokControlPanel;
import com.justsystems.atokmobile.pv.service.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class DictionaryDetailFragment extends Fragment {

	/**
	 * Set in onCreateView and cleared in onDestroy; onPostExecute only shows results while this is
	 * still non-null.
	 */
	private DetailDownloadTask downloadTask;
	private WebView webView;
	private ProgressDialog progressDialog;
	private Handler handler;

	/**
	 * Static, so one monitor is shared by every instance; it guards the loader reference between
	 * the background thread and onDestroy on the UI thread.
	 */
	private static final Object lock = new Object();

	private class DetailDownloadTask extends ParallelTask<Void, Void, Void> {
		/**
		 * Assigned under lock in downloadDictionary and read under the same lock in onDestroy, so
		 * onDestroy sees either null or a loader that has already started.
		 */
		private DictInfoLoader loader;
		private final Context context;
		private final String dictionaryName;

		/**
		 * Keyed by dictionary name with DictData values; stays null on timeout or interrupt, which
		 * makes writeZipFile return without writing anything.
		 */
		private Map details = null;
		private String detailsDir = null;
		private String zipPath = null;

		private DetailDownloadTask(Context context, String dictionaryName) {
			this.context = context;
			this.dictionaryName = dictionaryName;
		}

		@Override
		protected void onPreExecute() {}

		/**
		 * The directory path is the same for every dictionary, so earlier content is wiped before
		 * each extraction; mkdir creates only the last level under the files dir.
		 */
		private void prepareDetailsDir() {
			detailsDir = context.getFilesDir().getAbsolutePath()
			             + File.separator
			             + ".dldic_details";
			File dir = new File(detailsDir);
			deleteRecursively(dir);
			dir.mkdir();
		}

		private void showDetails() {
			String indexPath = detailsDir
			                   + File.separator + "index.html";
			// The presence of index.html is the only success test; it is absent when the data
			// never arrived, the zip was empty, or extraction stopped on an error.
			if (new File(indexPath).exists()) {
				if (webView != null) {
					WebSettings settings = webView.getSettings();
					settings.setAllowFileAccess(true);
					webView.loadUrl("file://" + indexPath);
				}
			} else {
				if (webView != null && handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context,
							               getString(R.string.dldic_details_failed_message),
							               Toast.LENGTH_SHORT).show();
							if (getActivity() instanceof BaseAtokControlPanel)
								((BaseAtokControlPanel)getActivity()).clearBackStack();
						}
					});
				}
			}
			// The dialog is dismissed on both branches, success and failure alike.
			if (progressDialog != null
			    && progressDialog.isShowing())
				progressDialog.dismiss();
		}

		/**
		 * Creates missing ancestors before the directory itself, recursing toward the root; a null
		 * parent ends the recursion.
		 */
		private void ensureDirExists(File dir) {
			if (dir == null)
				return;
			if (!dir.exists()) {
				if (dir.getAbsolutePath().contains(
				            File.separator))
					ensureDirExists(dir.getParentFile());
				dir.mkdir();
			}
		}

		/**
		 * Holds DownloadDictionaryService.lock for the whole wait. Polls every 100 ms and
		 * gives up after 30 000 ms, which is 300 polls. On timeout or interrupt the loader is
		 * cancelled and details stays null.
		 */
		private void downloadDictionary() {
			synchronized (DownloadDictionaryService.lock) {
				boolean timeOut = false;
				int millis = 0;
				Set names = new HashSet();
				names.add(dictionaryName);
				// The loader is created and started inside the static lock so that a concurrent
				// onDestroy cannot miss it when cancelling.
				synchronized (lock) {
					loader = new DictInfoLoader(context);
					loader.startLoading(names);
				}
				while (true) {
					synchronized (lock) {
						if (loader.isLoaded())
							break;
					}
					if (millis >= 30 * 1000) {
						timeOut = true;
						break; /* timeout 30sec */
					}
					try {
						Thread.sleep(100);
						millis += 100;
					} catch (InterruptedException e) {
						/* clean and exit */
						synchronized (lock) {
							loader.cancelAll();
						}
						return;
					}
				}
				synchronized (lock) {
					if (timeOut) {
						loader.cancelAll();
						return;
					}
					// Results are read only after isLoaded has reported true, and still under the
					// lock that onDestroy uses.
					details = loader.getResultsCopy();
				}
			}
		}

		/**
		 * Any exception ends extraction of the remaining entries; files already written stay, and
		 * the error is only logged.
		 */
		private void unzipDetails() {
			ZipInputStream in = null;
			OutputStream out = null;
			try {
				in = new ZipInputStream(
				    new BufferedInputStream(
				        new FileInputStream(zipPath)));
				ZipEntry e;
				while ((e = in.getNextEntry()) != null) {
					// Canonical forms of both paths resolve "..", so the prefix test compares real
					// locations.
					String canonicalPath
					    = new File(detailsDir).getCanonicalPath();
					String path = new File(canonicalPath,
					                       e.getName()).getCanonicalPath();
					// The trailing separator matters: for a target dir D, an entry "../x"
					// canonicalizes outside D and is rejected, and a sibling such as D + "2" also
					// fails the prefix test.
					if (!path.startsWith(canonicalPath + File.separator))
						throw new EntryOutsideDirException(
						    "Entry is outside of the target dir: "
						    + e.getName());
					if (e.isDirectory()) {
						ensureDirExists(new File(path));
						continue;
					}
					File dir = new File(path).getParentFile();
					ensureDirExists(dir);
					out = new BufferedOutputStream(
					    new FileOutputStream(path));
					int value;
					// Copies one byte at a time until read returns -1 at the end of the current
					// entry.
					while ((value = in.read()) != -1) {
						out.write(value);
					}
					in.closeEntry();
					out.close();
				}
			} catch (IOException e) {
				Logger.logInfo(DictionaryDetailFragment.this,
				               "unzip : "
				               + e.getLocalizedMessage());
			} catch (EntryOutsideDirException e) {
				Logger.logInfo(DictionaryDetailFragment.this,
				               "unzip : "
				               + e.getLocalizedMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
			}
		}

		private void writeZipFile() {
			// zipPath is set before the early returns, so unzipDetails always has a path; if
			// nothing was written, opening it raises an IOException that is logged.
			zipPath = detailsDir
			          + File.separator + "details.zip";
			File zipFile = new File(zipPath);
			FileOutputStream out = null;
			try {
				if (details == null)
					return;
				DictData data = (DictData)details.get(
				                    dictionaryName);
				if (data == null)
					return;
				out = new FileOutputStream(zipFile);
				out.write(data.data);
			} catch (IOException e) {
				Logger.logInfo(DictionaryDetailFragment.this,
				               "writeZipFile : "
				               + e.getLocalizedMessage());
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {}
				}
			}
		}

		/**
		 * Children are deleted before their parent, because File.delete fails on a non-empty
		 * directory.
		 */
		public void deleteRecursively(File file) {
			if (file.isDirectory()) {
				File[] list = file.listFiles();
				for (File f : list) {
					deleteRecursively(f);
				}
			}
			file.delete();
		}

		@Override
		protected Void doInBackground(Void... param) {
			downloadDictionary();
			prepareDetailsDir();
			writeZipFile();
			unzipDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A null downloadTask means onDestroy already ran, so no WebView load or toast is
			// attempted.
			if (downloadTask != null) {
				showDetails();
			}
		}

	}

	/**
	 * Checked exception used only to abort unzipDetails when an entry's path escapes the details
	 * directory.
	 */
	private static class EntryOutsideDirException extends Exception {
		EntryOutsideDirException(String message) {
			super(message);
		}
	}

	public DictionaryDetailFragment() {
		super();
	}

	/**
	 * The key is stored under "name_key" and read back in onCreateView.
	 */
	public static DictionaryDetailFragment newInstance(String name) {
		DictionaryDetailFragment fragment = new DictionaryDetailFragment();
		Bundle args = new Bundle(1);
		args.putString("name_key", name);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(
	    LayoutInflater inflater,
	    ViewGroup container,
	    Bundle savedInstanceState) {
		getActivity().setTitle(getString(
		                 R.string.dldic_details_label));
		View view = inflater.inflate(
		                R.layout.dldic_webview, null);
		String name = getArguments().getString("name_key");
		webView = (WebView)view.findViewById(
		              R.id.webview);
		webView.setWebViewClient(new WebViewClient());
		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		// Arguments are the title "", the message, indeterminate false and cancelable true, so
		// back-press cancellation reaches the listener below.
		progressDialog = ProgressDialog.show(getActivity(),
		                                     "",
		                                     getResources().getString(
		                                         R.string.dldic_details_progress),
		                                     false,
		                                     true);
		// Cancelling the wait leaves this screen by clearing the back stack when the host activity
		// supports it; the task itself is stopped only in onDestroy.
		progressDialog.setOnCancelListener(
		    new DialogInterface.OnCancelListener() {

			    @Override
			    public void onCancel(DialogInterface arg0) {
				    if (getActivity() instanceof BaseAtokControlPanel)
					    ((BaseAtokControlPanel)getActivity()).clearBackStack();
			    }
		    });
		// Created on the UI thread, so runnables posted by the task run on the main looper.
		handler = new Handler();

		downloadTask = new DetailDownloadTask(
		    getActivity(), name);
		downloadTask.executeParallel(new Void[0]);

		return view;
	}

	@Override
	public void onDestroy() {
		if (progressDialog != null
		    && progressDialog.isShowing())
			progressDialog.dismiss();
		// Cancelling under lock stops the loader's work; nulling downloadTask then makes a later
		// onPostExecute skip showDetails.
		if (downloadTask != null) {
			synchronized (lock) {
				if (downloadTask.loader != null)
					downloadTask.loader.cancelAll();
			}
			downloadTask = null;
		}
		super.onDestroy();
	}
}
