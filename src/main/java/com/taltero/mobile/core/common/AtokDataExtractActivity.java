/*
 * Shows a non-cancelable horizontal progress dialog while a worker thread builds the emoji glyph
 * cache, then finishes the activity. When it was opened from the input method, it also notifies
 * the service. createExtractLauncher builds the intent and decides at that time whether a cache is
 * needed. Its launcher starts the activity only when the shared static state is 1, and sets it to
 * 2. onCreate reads the extras and creates the dialog, and the first onResume starts ExtractTask,
 * which moves the state through 3, 4 and 5 and back to 1 on the main thread. All dialog updates go
 * through handler_.
 */
package com.taltero.mobile.core.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.apptheme.ThemedTranslucentActivity;
import com.taltero.mobile.core.service.ActivityNotificationHelper;
import com.taltero.mobile.core.service.ActivityNotificationHelper.ActivityLauncher;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

import app.prefs.PreferenceWriter;
import config.DictionaryConfig;
import config.PropertiesDictionaryConfig;

import java.io.InputStream;

public class AtokDataExtractActivity extends ThemedTranslucentActivity {

    /**
     * 状態を表す
     */
    private static int state = 1;

    /**
     * getState and setState delegate to the synchronized accessors below, because the launcher
     * reads the state on the caller's thread while ExtractTask writes it on its worker thread.
     */
    private static int getState() {
        return getStateSync();
    }
    private static void setState(int state) {
        setStateSync(state);
    }

    /**
     * This is the single monitor guarding the static state; it is static so every instance and the
     * launcher share it.
     */
    private static final Object stateLock = new Object();

    /**
     * handler_ is created while the activity is constructed on the main thread, so every runnable
     * posted through it (dialog updates, finish(), the service call) runs there.
     */
    private Handler handler_ = new Handler();

    /**
     * ダイアログ
     */
    private ProgressDialog progressDialog_;

    /**
     * progress_ is written by the worker thread and read inside runnables posted to handler_.
     */
    private int progress_ = 0;
    /**
     * running_ is true only between onResume and onPause, and finishExtract notifies the service
     * only while it is true.
     */
    private boolean running_;
    /**
     * This flag keeps a later onResume, such as after returning from another screen, from starting
     * a second ExtractTask.
     */
    private boolean extractStarted_;

    /**
     * 自身を表す
     */
    private AtokDataExtractActivity self_ = this;

    /**
     * 絵文字キャッシュの作成を行う スレッド クラス
     */
    class ExtractTask implements Runnable {

        /**
         * total_ is the dialog maximum: 1 when needEmojiCache is set, otherwise 0.
         */
        private int total_ = 0;

        /**
         * 完了する
         */
        private void finishExtract() {
            // State 5 is set on the worker thread; the posted runnable sets it back to 1 on the
            // main thread, which lets the launcher start a new run.
            setState(5);
            handler_.post(new Runnable() {
                @Override
                public void run() {
                    setState(1);
                    // isFinishDeferred chooses whether finish() runs before the service work
                    // (false) or after it (true); exactly one of the two finish() calls runs.
                    final boolean compat = CompatUtils.isFinishDeferred();
                    if (!compat) {
                        finish();
                    }
                    // IMEから起動されたときのみ処理する
                    if (openedFromIm) {
                        final
                        BaseAtokInputMethodService service = BaseAtokInputMethodService
                                .getInstance();

                        // getInstance may return null, in which case both the cache preparation
                        // and the onDataExtracted notification are skipped.
                        if(service != null) {
                        if (needEmojiCache) {
                            try {
                                // The engine's dictionary configuration is read from a raw
                                // resource, and the stream is closed in finally even if parsing
                                // throws.
                                final InputStream in = getResources().openRawResource(R.raw.atokengine);
                                final DictionaryConfig config;
                                try {
                                    config = PropertiesDictionaryConfig.create(in);
                                } finally {
                                    in.close();
                                }
                                final AtokEngine engine = AtokEngine.getInstance();
                                // The engine is opened only around prepareEmojiData and released
                                // in finally, whether or not that call throws.
                                engine.open(self_, config, AtokEngine.getLicense());
                                try {
                                    service.prepareEmojiData();
                                } finally {
                                    engine.release();
                                }
                            } catch (Exception e) {
                                // Any failure in this block is logged and swallowed, so the
                                // notification and the deferred finish() below still run.
                                Logger.logInfo("atok","BINGO:" + e.getMessage());
                            }
                        }
                            if (running_) {
                                // The notification is posted rather than called directly, so it
                                // runs after the current runnable completes, including the
                                // deferred finish() when that applies.
                                handler_.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        service.onDataExtracted();
                                    }
                                });
                            }
                        }
                    }
                    if (compat) {
                        finish();
                    }
                }
            });
        }

        /**
         * 準備する
         */
        private void prepareProgress() {
            // total_ is recounted from zero on each run before the maximum is posted.
            setState(3);
            total_ = 0;
            // 未作成の絵文字キャッシュを確認
            if (needEmojiCache) {
                total_++;
            }
            // Views may only be touched on the main thread, so setMax is posted through handler_
            // rather than called from the worker.
            handler_.post(new Runnable() {
                @Override
                public void run() {
                    // 件数表示
                    progressDialog_.setMax(total_);
                }
            });
        }

        /**
         * 絵文字キャッシュを作成する
         *
         * @throws Exception
         */
        private void createEmojiCache() throws Exception {
            setState(4);
            progress_ = 0;
            // 未作成の絵文字キャッシュを生成
            if (needEmojiCache) {
                final
                BaseAtokInputMethodService service = BaseAtokInputMethodService
                        .getInstance();

                if(service != null) {
                    // The cache is built for the service's current typeface and emoji version, and
                    // then checked for that same pair. If it is still missing, the exception makes
                    // run() record an extraction failure.
                    DeviceInfo.createEmojiCache(service.getFontManager().getTypeface(service), service.getEmojiVersion());
                    if (!DeviceInfo.hasEmojiCache(service.getFontManager().getTypeface(service), service.getEmojiVersion())) {
                        throw new Exception("cannot create emoji cache");
                    }
                }
                // progress_ goes from 0 to 1, which fills the bar against a maximum of 1. This
                // step runs whether or not the service was available.
                progress_ += 1;
                handler_.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog_.setProgress(progress_);
                    }
                });
            }
        }

        @Override
        public void run() {
            // A failure in either step stores the pref_dic_extract_failed flag and resets the
            // state to 1; finishing still runs in the second try.
            try {
                prepareProgress();
                createEmojiCache();
            } catch (final Exception e) {
                // 辞書展開に失敗したので、保存
                PreferenceWriter.saveBoolean(self_
                                .getApplicationContext(),
                        R.string.pref_dic_extract_failed, true);
                setState(1);
            }
            // The finishing step has its own try, so the activity still finishes after a failed
            // extraction. If finishExtract itself throws, the state is reset to 1 so later
            // launches are not blocked.
            try {
                finishExtract();
            } catch (Exception e) {
                Logger.logInfo("atok", "BINGO:" + e.getMessage());
                setState(1);
            }
        }

    }

    /**
     * Intent同士で受け渡す項目。IMEから起動されたか。
     */
    private boolean openedFromIm;

    /**
     * Intent同士で受けわたす項目。絵文字のhasGlyphキャッシュを作成するタイミングか
     */
    private boolean needEmojiCache;

    private static int getStateSync() {
        synchronized (stateLock) {
            return state;
        }
    }

    private static void setStateSync(int state) {
        synchronized (stateLock) {
            AtokDataExtractActivity.state = state;
        }
    }

    /**
     * A cache is needed only when the activity was opened from the input method, the device
     * supports the cache, a service instance exists, and no cache exists for its typeface and
     * emoji version. Every other case returns false.
     */
    private static boolean checkEmojiCacheNeeded(boolean openedFromIm) {
        if (openedFromIm && DeviceInfo.isEmojiCacheSupported()) {
            final
            BaseAtokInputMethodService service = BaseAtokInputMethodService
                    .getInstance();

            return
                    service != null &&
                    !DeviceInfo.hasEmojiCache(service.getFontManager().getTypeface(service), service.getEmojiVersion());
        }
        return false;
    }

    public static boolean isEmojiCacheNeeded(boolean openedFromIm) {
        return checkEmojiCacheNeeded(openedFromIm);
    }

    /**
     * Activityの起動
     *
     * @param context
     * @param openedFromIm
     */
    public static ActivityLauncher createExtractLauncher(Context context, boolean openedFromIm) {
        // The intent uses the application context and NEW_TASK, which allows launching from a
        // non-activity context; CLEAR_TOP reuses an existing instance in that task.
        final Intent intent = new Intent(context.getApplicationContext(),
                AtokDataExtractActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("opened_from_im", openedFromIm);
        // Whether a cache is needed is decided here, when the launcher is created, and is carried
        // in the intent instead of being rechecked by the activity.
        intent.putExtra("need_create_emoji_has_glyph_cache",
                checkEmojiCacheNeeded(openedFromIm));
        intent.putExtra("extra_reason_required_activity", 2);
        return new ActivityLauncher(context, intent) {
            @Override
            protected void launch() {
                // A launch proceeds only from state 1, so while a run is in progress (states 2 to
                // 5) further launches are ignored. Setting 2 before super.launch() also blocks a
                // repeat launch that arrives before the activity starts.
                if (AtokDataExtractActivity.getState() != 1) {
                    return ;
                }
                AtokDataExtractActivity.setState(2);
                super.launch();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle("");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atok_data_extract);

        Intent intent = getIntent();
        // A missing intent or extra sets both flags to false, so no cache is built and the service
        // is not notified.
        openedFromIm = intent != null && intent.getBooleanExtra("opened_from_im", false);
        needEmojiCache = intent != null && intent.getBooleanExtra("need_create_emoji_has_glyph_cache", false);
        showDialog(1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Id 1 is the only dialog this class builds itself; every other id goes to the
            // superclass.
            case 1:
                progressDialog_ = new ProgressDialog(this);
                progressDialog_.setCancelable(false); // バックボタンを無効とする
                progressDialog_.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                String message = getString(R.string.please_wait_init_atok_data);
                progressDialog_.setMessage(message);
                // An empty number format hides the n/max counter text, so only the bar is shown.
                progressDialog_.setProgressNumberFormat("");
                return progressDialog_;
            default:
                return super.onCreateDialog(id);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Once paused, finishExtract skips the onDataExtracted notification.
        running_ = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A notification from ActivityNotificationHelper, if one is shown, is removed now that
        // this activity is in front.
        ActivityNotificationHelper.cancelNotificationIfShown(this);

        progress_ = 0;
        // progressDialog_ is created by showDialog(1) in onCreate, so it is set here. Only the
        // first resume starts the ExtractTask.
        progressDialog_.show();

        running_ = true;

        if (!extractStarted_) {
            extractStarted_ = true;
            // The task runs on a plain new thread that keeps going while the activity is paused;
            // it reaches the UI only through handler_.
            new Thread(new ExtractTask()).start();
        }
    }

}
