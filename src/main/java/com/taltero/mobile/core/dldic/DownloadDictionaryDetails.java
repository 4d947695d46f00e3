/*
 * Downloads the detail archive for one dictionary, extracts it into a private folder and shows its
 * index.html in a WebView. onCreateView builds the WebView and a cancelable progress dialog, then
 * starts DictionaryDownloadTask. Its background step waits for the downloader, clears the folder,
 * writes the archive to details.zip and extracts it. onPostExecute then either loads the page or
 * shows a failure toast and goes back. The static lock guards the task's downloader, which both
 * the background thread and onDestroy use; onDestroy cancels any download still running.
 */
package com.taltero.mobile.core.dldic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.taltero.mobile.core.common.ParallelTask;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.service.BaseAtokControlPanel;
import com.justsystems.atokmobile.pv.service.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ダウンロード辞書の詳細を表示する画面を表すクラス。
 * 詳細データをダウンロードして展開し、index.html を WebView で表示する。
 */
public final class DownloadDictionaryDetails extends Fragment {
    /**
     * Static, so every instance of this screen shares it. Both the background thread and onDestroy
     * take it before touching the task's downloader.
     */
    private static final Object lock = new Object();
    /**
     * Set to null in onDestroy, and onPostExecute uses that null to skip showing the page.
     */
    private DictionaryDownloadTask task;

    /**
     * インスタンスを生成する。
     * @return {@link DownloadDictionaryDetails}
     */
    public static DownloadDictionaryDetails newInstance(String name) {
        // The dictionary id travels in the arguments bundle under "name_key" so that onCreateView
        // can read it back, also after the fragment is recreated.
        DownloadDictionaryDetails instance = new DownloadDictionaryDetails();
        Bundle b = new Bundle(1);
        b.putString("name_key", name);
        instance.setArguments(b);
        return instance;
    }
    
    private Handler handler;
    
    private WebView webView;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.dldic_details_label));
        View view = inflater.inflate(R.layout.dldic_webview, null);

        String name = getArguments().getString("name_key");
        
        webView = (WebView) view.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        
        // The dialog is cancelable, and cancelling it only navigates back. The download itself is
        // cancelled later, in onDestroy().
        progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.dldic_details_progress), false, true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                if (getActivity() instanceof BaseAtokControlPanel) {
                    ((BaseAtokControlPanel) getActivity()).goBack();
                }
            }
        });

        // Created here so that showIndexPage can post the failure toast and the navigation to the
        // thread that runs onCreateView.
        handler = new Handler();
        // A new task starts on every onCreateView call, so the details are downloaded again each
        // time the view is built.
        task = new DictionaryDownloadTask(getActivity(), name);
        task.start();

        return view;
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (task != null) {
            // Taken because waitForDownload assigns and cancels the downloader under the same lock
            // on the background thread. The null check covers a task that has not reached the
            // download yet.
            synchronized (lock) {
                if (task.downloader != null) {
                    task.downloader.cancel();
                }
            }
            task = null;
        }
        super.onDestroy();
    }
    
    // 辞書の詳細データをダウンロードして展開する非同期処理
    private class DictionaryDownloadTask extends ParallelTask<Void, Void, Void> {
        private final Context context;
        private final String dictionaryName;
        /**
         * Assigned and read only while holding lock, since onDestroy may cancel it from another
         * thread.
         */
        private DictionaryDownloader downloader;
        /**
         * Download results keyed by dictionary id. It stays null when the wait times out or is
         * interrupted, and then writeZipFile writes nothing.
         */
        private Map<String, DictionaryArchive> archives;
        private String baseDir;
        private String zipPath;

        private DictionaryDownloadTask(Context context, String dictionaryName) {
            super();
            this.context = context;
            this.dictionaryName = dictionaryName;

            this.archives = null;
            this.baseDir = null;
            this.zipPath = null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The order matters: the folder is emptied only after the download ends and before the
            // zip is written, and unzip reads the file that writeZipFile produced.
            waitForDownload();
            
            prepareDirectory();
            
            writeZipFile();
            
            unzip();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // task is null once onDestroy() has run, so the page is not shown for a screen that has
            // already been torn down.
            if (task != null) {
                // 終了処理
                showIndexPage();
            }
        }
        
        private void waitForDownload() {
           // 辞書ダウンロードサービス待機
            synchronized (DownloadDictionaryService.lock) {

                HashSet<String> ids = new HashSet<String>();
                ids.add(dictionaryName);
                synchronized (lock) {
                    downloader = new DictionaryDownloader(context);
                    downloader.download(ids);
                }
                
                boolean isTimeOut = false;
                // Polling every 100 ms for up to 30 000 ms gives at most 300 checks before the
                // download is treated as timed out.
                final int displayTimeout = 30 * 1000;
                final int interval = 100;
                int time = 0;
                
                // Each pass checks completion under lock and then sleeps one interval. The loop
                // ends on completion or on timeout, and the method returns early if the thread is
                // interrupted.
                while (true) {
                    synchronized (lock) {
                        if (downloader.isCompleted()) {
                            break;
                        }
                    }
                    if (time < displayTimeout) {
                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException e) {
                            // On interruption the download is cancelled and the method returns
                            // without setting archives, so nothing is written or extracted.
                            synchronized (lock) {
                                downloader.cancel();
                            }
                            return;
                        }
                        time += interval;                        
                    } else {
                        isTimeOut = true;
                        break;
                    }
                }

                // Only a completed download hands over its archives; a timed-out one is cancelled
                // and archives stays null.
                synchronized (lock) {
                    if (isTimeOut) {
                        downloader.cancel();
                    } else {
                        archives = downloader.getArchives();
                    }
                }
            }
        }

        private void prepareDirectory() {
            // For example, a files dir of /data/x/files yields /data/x/files/.dldic_details. Old
            // contents are deleted first, so pages from an earlier dictionary are gone before
            // extraction.
            baseDir = context.getFilesDir().getAbsolutePath()
                    + File.separator + "." + "dldic_details";
            File file = new File(baseDir);
            deleteRecursively(file);

            file.mkdir();
        }

        /**
         * Works depth-first: children are removed before their directory, because a directory can
         * only be deleted once it is empty. For a plain file the loop is skipped and the file is
         * deleted directly.
         */
        public void deleteRecursively(File file) {
            if (file.isDirectory()) {
                File[] children = file.listFiles(); // ListFilesのリストを取得
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
            file.delete(); // ファイルの場合はここで削除
        }

        private void writeZipFile() {
            zipPath = baseDir
                    + File.separator + "details.zip";
            File zipFile = new File(zipPath);

            FileOutputStream out = null;
            try {
                // If the result map or this id's entry is missing, no zip is written. unzip then
                // fails to open the file and logs the IOException, and showIndexPage finds no
                // index.html.
                if (archives == null) {
                    return;
                }
                
                DictionaryArchive archive = archives.get(dictionaryName);
                if (archive == null) {
                    return;
                }

                out = new FileOutputStream(zipFile);
                // The whole archive is held in memory as a byte array and written in one call.
                out.write(archive.data);
                
            } catch (IOException e) {
                Logger.logErrorWithCause(DownloadDictionaryDetails.this, "writeZipFile : " + e.getLocalizedMessage(), e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        /**
         * Reads details.zip entry by entry and copies each entry into baseDir, creating parent
         * folders as needed. A ZipPathException or IOException is logged and ends extraction,
         * leaving any files already written in place.
         */
        private void unzip() {
            ZipInputStream zIn = null;
            BufferedOutputStream zOut = null;
            try {
                zIn = new ZipInputStream(new BufferedInputStream(
                        new FileInputStream(zipPath)));
                ZipEntry entry = null;
                // ZipInputStreamから読込ファイルを取得
                while ((entry = zIn.getNextEntry()) != null) {
                    // ベースディレクトリを取得
                    String basePath = new File(baseDir).getCanonicalPath();
                    // 出力ファイルを取得
                    String zipPath = new File(basePath, entry.getName())
                            .getCanonicalPath();
                    // 出力ファイルがベースディレクト下にあるかをチェック
                    if (!zipPath.startsWith(basePath)) {
                        // Each entry name is resolved to a canonical path under the canonical base
                        // folder. A name whose result falls outside that prefix, such as ../x,
                        // stops extraction here.
                        throw new ZipPathException(
                                "Entry is outside of the target dir: "
                                        + entry.getName());
                    }
                    // Directory entries only create the folder; no output stream is opened for
                    // them.
                    if (entry.isDirectory()) {
                        ensureDirectory(new File(zipPath));
                        continue;
                    }
                    // 親ディレクトリを取得
                    File parentFile = new File(zipPath).getParentFile();
                    // 親ディレクトリを作成する
                    ensureDirectory(parentFile);
                    // ZipInputStreamからByte型ファイルを取得
                    int b;
                    // Each file entry gets its own output stream. Bytes are copied one at a time
                    // until read returns -1 at the end of that entry, and then the stream is
                    // closed.
                    zOut = new BufferedOutputStream(new FileOutputStream(
                            zipPath));
                    while ((b = zIn.read()) != -1) {
                        zOut.write(b);
                    }
                    zIn.closeEntry();
                    zOut.close();
                }
            } catch (ZipPathException e) {
                Logger.logErrorWithCause(DownloadDictionaryDetails.this, "unzip : " + e.getLocalizedMessage(), e);
            } catch (IOException e) {
                Logger.logErrorWithCause(DownloadDictionaryDetails.this, "unzip : " + e.getLocalizedMessage(), e);
            } finally {
                if (zIn != null) {
                    try {
                        zIn.close();
                    } catch (Exception ignored) {
                    }
                }
                if (zOut != null) {
                    try {
                        zOut.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        /**
         * Walks up the parent chain until it reaches an existing folder or null, then creates each
         * missing folder on the way back down. For a/b/c it creates a, then a/b, then a/b/c.
         */
        private void ensureDirectory(final File file) {
            if (file == null) {
                return;
            }
            if (file.exists()) {
                return;
            }
            if (file.getAbsolutePath().contains(File.separator)) {
                ensureDirectory(file.getParentFile());
            }
            file.mkdir();
        }

        private void showIndexPage() {
            String filePath = baseDir
                    + File.separator + "index.html";
            File file = new File(filePath);
            if (file.exists()) {
                if (webView != null) {
                    webView.loadUrl("file://" + filePath);
                }
            } else {
                if (webView != null && handler != null) {
                    // The failure toast and goBack are posted through the handler rather than run
                    // inline.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, DownloadDictionaryDetails.this.getString(R.string.dldic_details_failed_message), Toast.LENGTH_SHORT).show();
                            if (getActivity() instanceof BaseAtokControlPanel) {
                                ((BaseAtokControlPanel) getActivity()).goBack();
                            }
                        }
                    });
                }
            }
            // The progress dialog is dismissed in both outcomes.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
    
    @SuppressWarnings("serial")
    private static class ZipPathException extends Exception {
        ZipPathException(final String message) {
            super(message);
        }
    }
}
