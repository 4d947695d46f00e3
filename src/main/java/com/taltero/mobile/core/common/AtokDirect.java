/*
 * Lists activities that handle the replace intent from createReplaceIntent, with this app's
 * contact picker placed first, and launches the one picked. The picked activity's replace_key
 * result comes back through the static selectedReplaceKey. When index_key is 0 or more, no list is
 * shown; after 500 ms the matching entry of the shared static history is launched. launchOrConfirm
 * either starts the target immediately or stores the choice and shows a ConfirmDialog, whose
 * onConfirmed resumes the launch. The history holds at most 20 entries, most recent first, and is
 * persisted in default shared preferences through loadHistory and saveHistory.
 */
package com.taltero.mobile.core.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.taltero.mobile.core.apptheme.AppTheme;
import com.taltero.mobile.core.dialog.ConfirmDialog;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.IconTextAdapter;
import com.taltero.mobile.core.view.IconTextItem;
import com.justsystems.atokmobile.pv.service.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AtokDirect extends EdgeToEdgeActivity
        implements
            ConfirmDialog.ConfirmListener,
            ContactPickerConfirmDialog.ContactPickerCallback {
    /**
     * getComponentKey joins package and class with no separator, the same key buildActivityMap
     * uses, so history entries can be matched against queried activities.
     */
    private class HistoryEntry {
        private String packageName;
        private String className;

        HistoryEntry(String p, String c) {
            packageName = p;
            className = c;
        }

        public String getClassName() {
            return className;
        }

        public String getComponentKey() {
            return getPackageName() + getClassName();
        }

        public String getPackageName() {
            return packageName;
        }
    }

    /**
     * This is the icon and label pair that buildHistoryItems returns for display.
     */
    public class HistoryItem {
        public Drawable icon;
        public String label;

        public HistoryItem(Drawable icon, String label) {
            this.icon = icon;
            this.label = label;
        }
    }

    /**
     * This fully qualified name of the app's contact picker is used for its list entry and for the
     * default history entry.
     */
    private static final String contactPickerClassName = ContactPickerActivity.class
            .getName();

    /**
     * A null targetPackage means no target, and targetFieldId is then -1. setTarget stores an
     * editor's package and fieldId, and matchesTarget compares against them.
     */
    private static String targetPackage = null;
    private static int targetFieldId = -1;

    // マッシュルームから返された置換文字列
    public static String selectedReplaceKey = null;

    /**
     * history is shared by every instance as a raw list of HistoryEntry, most recent first.
     * historyChanged is set when history differs from what saveHistory last wrote.
     */
    static LinkedList history = new LinkedList();
    static boolean historyChanged = false;
    private String replaceKey = null;
    int index = -1;
    private Timer timer = null;
    private Handler handler = new Handler();
    /**
     * These three fields hold a choice while the ConfirmDialog is open, so onConfirmed can pass it
     * to startTarget.
     */
    private String pendingReplaceKey;
    private int pendingIndex;
    private boolean pendingFromHistory;

    /**
     * When fromHistory is false, index picks from a freshly queried activity list and the pick is
     * added to history; when true, it picks from history. An index of -1 or past the end leaves
     * the intent without a class, so it resolves by action and category alone.
     */
    private void startTarget(String replaceKey, int index, boolean fromHistory) {
        final Intent intent = createReplaceIntent();
        intent.putExtra("replace_key", replaceKey);
        if (index >= 0) {
            if (!fromHistory) {
                final List activities = getActivities();
                if (index < activities.size()) {
                    final ActivityInfo activityInfo = (ActivityInfo) activities
                            .get(index);
                    intent.setClassName(activityInfo.packageName,
                            activityInfo.name);
                    addToHistory(activityInfo.packageName, activityInfo.name);
                }
            } else if (index < history.size()) {
                final
                AtokDirect.HistoryEntry entry = (AtokDirect.HistoryEntry) history
                        .get(index);
                intent.setClassName(entry.getPackageName(), entry.getClassName());
            }
        }
        // If the chosen component is this app's contact picker and shouldShowConfirm agrees, a
        // confirm dialog replaces the launch, and onContactPickerConfirmed starts the picker
        // later. A null component never matches.
        ComponentName component = intent.getComponent();
        String cn = component != null ? component.getClassName() : null;
        if (CompatUtils.isContactPickerConfirmSupported() && contactPickerClassName.equals(cn) &&
                ContactPickerConfirmDialog.shouldShowConfirm(getApplicationContext())) {
            DialogFragment df = new ContactPickerConfirmDialog();
            df.show(getSupportFragmentManager(), "ContactPickerConfirmDialogFragment");
        } else {
            // Request code 1 is the only code onActivityResult accepts a replace_key from.
            startActivityForResult(intent, 1);
        }

        // Usage is logged whichever branch ran, including when only the contact-picker
        // confirmation was shown.
        if (AnalyticsHelper.isAvailable()) {
            AnalyticsHelper.logMushroomUse();
        }
    }

    private void launchOrConfirm(String replaceKey, int index, boolean fromHistory) {
        if (CompatUtils.isLaunchConfirmEnabled()) {
            pendingReplaceKey = replaceKey;
            pendingIndex = index;
            pendingFromHistory = fromHistory;
            // Any ConfirmDialogFragment already showing is dismissed first, so only one is open
            // when the new one is added under the same tag.
            showConfirmDialog();
            DialogFragment df = ConfirmDialog.newInstance(ConfirmDialog.ConfirmType.APP);
            df.show(getSupportFragmentManager(), "ConfirmDialogFragment");
        } else {
            startTarget(replaceKey, index, fromHistory);
        }
    }

    public static void resetTarget() {
        targetPackage = null;
        targetFieldId = -1;
    }

    private void showConfirmDialog() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ConfirmDialogFragment");
        if (fragment instanceof DialogFragment) {
            DialogFragment df = (DialogFragment) fragment;
            df.dismiss();
        }
    }

    public static boolean matchesTarget(EditorInfo attribute) {
        // hasTarget is checked first, so targetPackage is non-null when equalsIgnoreCase runs; the
        // package comparison ignores case.
        return hasTarget() && targetFieldId == attribute.fieldId
                && targetPackage.equalsIgnoreCase(attribute.packageName);
    }

    static Intent createReplaceIntent() {
        final Intent intent = new Intent();
        intent.setAction("com.adamrocker.android.simeji.ACTION_INTERCEPT");
        intent.addCategory("com.adamrocker.android.simeji.REPLACE");
        return intent;
    }

    /**
     * The whole history is replaced with a single entry for this app's contact picker and marked
     * for saving.
     */
    private void addSelfToHistory(Context context) {
        history.clear();
        String packageName = context.getPackageName();
        addToHistory(packageName, contactPickerClassName);
        historyChanged = true;
    }

    public static boolean hasTarget() {
        return targetPackage != null;
    }

    /**
     * The contact picker is looked up directly and placed at position 0, followed by the
     * activities that resolve the replace intent in PackageManager order. If the picker is not
     * found, the list starts with the resolved activities. Both the list view and startTarget
     * index into this order.
     */
    public static List queryActivities(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(
                createReplaceIntent(), 0);
        final List activitiesList = new ArrayList();
        {
            // 自アプリの連絡先選択アクティビティを先頭に追加する
            try {
                ComponentName comp = new ComponentName(context.getPackageName(), contactPickerClassName);
                ActivityInfo ai = packageManager.getActivityInfo(comp, 0);
                activitiesList.add(ai);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        for (ResolveInfo resolveInfo : resolveInfoList) {
            final ActivityInfo activityInfo = resolveInfo.activityInfo;
            activitiesList.add(activityInfo);
        }
        return activitiesList;
    }

    public static void setTarget(EditorInfo attribute) {
        targetPackage = attribute.packageName;
        targetFieldId = attribute.fieldId;
    }

    /**
     * Entries are matched by class name only. A match is removed before the new entry goes to the
     * front, so picking an app again moves it up instead of duplicating it. For example, a new
     * class added to 20 entries becomes the 21st, and the oldest is dropped.
     */
    private void addToHistory(String packageName, String className) {
        final
        AtokDirect.HistoryEntry entry = new AtokDirect.HistoryEntry(
                packageName, className);
        final int size = history.size();
        for (int i = 0; i < size; i++) {
            if (((AtokDirect.HistoryEntry) history.get(i)).getClassName().equals(
                    entry.getClassName())) {
                history.remove(i);
                break;
            }
        }
        history.addFirst(entry);
        if (history.size() > 20)
            history.removeLast();
        historyChanged = true;
    }

    @Override
    public void onContactPickerCancelled() {
        finish();
    }

    @Override
    public void onCancelled() {
        finish();
    }

    /**
     * The key is package name plus class name, so package p with class p.Main gives pp.Main. A
     * later activity with the same key overwrites an earlier one.
     */
    public HashMap buildActivityMap(Context context) {
        final HashMap activityMap = new HashMap();
        final List activitiesList = queryActivities(context);
        for (int i = 0; i < activitiesList.size(); i++) {
            final ActivityInfo ai = (ActivityInfo) activitiesList.get(i);
            // パッケージ名とクラス名を連結したものをキーとする
            String componentName = ai.packageName + ai.name;
            activityMap.put(componentName, (ActivityInfo) activitiesList
                    .get(i));
        }
        return activityMap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 1 sets selectedReplaceKey; any other result
        // clears it, and the activity finishes either way.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            selectedReplaceKey = data.getStringExtra("replace_key");
        } else {
            selectedReplaceKey = null;
        }

        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any ConfirmDialogFragment already in the fragment manager is dismissed before the screen
        // is set up.
        if (CompatUtils.isLaunchConfirmEnabled()) {
            showConfirmDialog();
        }
        final Intent launchIntent = getIntent();
        index = launchIntent.getIntExtra("index_key", -1);
        replaceKey = launchIntent.getStringExtra("replace_key");

        // With index 0 or more, a daemon Timer waits 500 ms, and the launch is then posted to
        // handler so launchOrConfirm runs on the main thread with fromHistory true.
        if (index >= 0) {
            setTheme(R.style.Theme_ApplicationFullscreen);
            super.onCreate(savedInstanceState);
            timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            launchOrConfirm(replaceKey, index, true);
                        }
                    });
                }
            }, 500);
        } else {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
            setTheme(AppTheme.forApplication(this).getStyleFor(3));
            setContentView(R.layout.mushroom_list);
            // This branch needs a running input method service, because getInstance is
            // dereferenced without a check.
            final BaseAtokInputMethodService service = BaseAtokInputMethodService
                    .getInstance();
            final boolean newsIcon = service
                    .getInfoManager().getAtokDirectInfo().hasNew();

            // The left title icon uses its new_ variant when the direct-launch info reports
            // something new; useAlternateIcon chooses between the _p and _n drawables.
            if (CompatUtils.useAlternateIcon()) {
                setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                        newsIcon ? R.drawable.new_atokdirect_p : R.drawable.atokdirect_p
                );
            } else {
                setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                        newsIcon ? R.drawable.new_atokdirect_n : R.drawable.atokdirect_n
                );
            }
            final List activityList = new ArrayList();
            {

                {

                    // Items are built in getActivities order, so a clicked position equals the
                    // index startTarget uses when fromHistory is false.
                    final List activities = getActivities();
                    final PackageManager packageManager = getPackageManager();
                    for (int i = 0; i < activities.size(); ++i) {
                        final ActivityInfo activityInfo = (ActivityInfo) activities
                                .get(i);
                        activityList.add(new IconTextItem(activityInfo
                                .loadIcon(packageManager), activityInfo.loadLabel(packageManager).toString()));
                    }
                }
            }
            ListAdapter adapter = new IconTextAdapter(this, R.layout.icon_name_list_item, activityList);

            final ListView listView = findViewById(R.id.MushroomList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> av, View v,
                                                                        int index, long id) {
                                                    // The click position shadows the index field and is
                                                    // passed as a list index, not a history index.
                                                    launchOrConfirm(replaceKey, index, false);
                                                }
                                            }
            );
        }
    }

    /**
     * This starts AtokDirect with index_key set, so onCreate takes the delayed history path when
     * index is 0 or more.
     */
    public void launchDirect(final ContextWrapper context, String replaceKey,
                             final int index) {
        final Intent intent = new Intent(context.getApplicationContext(),
                AtokDirect.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("replace_key", replaceKey);
        intent.putExtra("index_key", index);
        context.startActivity(intent);
    }

    /**
     * Only history entries whose package-plus-class key is still among the queried activities
     * produce an item; the others are collected and removed from history afterwards.
     */
    public List buildHistoryItems(Context context, int charWidth) {
        final PackageManager packageManager = context
                .getPackageManager();

        final List historyItems = new ArrayList();
        final HashMap activityMap = buildActivityMap(context);
        final List<String> invalidComponents = new ArrayList<String>();
        for (int i = 0; i < history.size(); ++i) {
            String componentName = ((HistoryEntry) history.get(i)).getComponentKey();
            if (!activityMap.containsKey(componentName)) {
                invalidComponents.add(componentName);
                continue;
            }
            final ActivityInfo ai = (ActivityInfo) activityMap
                    .get(componentName);
            historyItems.add(new HistoryItem(ai.loadIcon(packageManager), ai
                    .loadLabel(packageManager).toString()));
        }

        // 不正な項目をhistoryから除去しておく
        for (String invalidComponent : invalidComponents) {
            for (int i = 0; i < history.size(); ++i) {
                if (((HistoryEntry) history.get(i)).getComponentKey().equals(
                        invalidComponent)) {
                    history.remove(i);
                }
            }
        }

        return historyItems;
    }

    /**
     * The confirmed picker launch uses the same request code 1, so its replace_key also reaches
     * onActivityResult.
     */
    @Override
    public void onContactPickerConfirmed() {
        Intent i = new Intent(this, ContactPickerActivity.class);
        startActivityForResult(i, 1);
    }

    /**
     * History is cleared, then up to 20 indexed pairs (pkgKey+i, clsKey+i) are read in order.
     * Slots missing either part and repeated package-plus-class pairs are skipped. An empty result
     * falls back to addSelfToHistory.
     */
    public void loadHistory(Context context) {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        if (pref == null) {
            return;
        }
        history.clear();
        final String pkgKey = context
                .getString(R.string.pref_mushroom_history_pkg);
        final String clsKey = context
                .getString(R.string.pref_mushroom_history_cls);
        // dup is used only as a set of keys; every value is null.
        HashMap dup = new HashMap();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; ++i) {
            final String pkg = pref.getString(pkgKey + Integer.toString(i),
                    null);
            if (pkg == null) {
                continue;
            }
            final String cls = pref.getString(clsKey + Integer.toString(i),
                    null);
            if (cls == null) {
                continue;
            }
            sb.setLength(0);
            sb.append(pkg);
            sb.append(cls);
            if (dup.containsKey(sb.toString())) {
                continue;
            }
            history.add(new AtokDirect.HistoryEntry(pkg, cls));
            dup.put(sb.toString(), null);
        }
        if (history.isEmpty()) {
            addSelfToHistory(context);
        }
    }

    public List getActivities() {
        return queryActivities(this);
    }

    @Override
    public void onConfirmed() {
        // This resumes the choice that launchOrConfirm stored before showing the dialog.
        startTarget(pendingReplaceKey, pendingIndex, pendingFromHistory);
    }

    /**
     * Slots 0 to 19 are all written: slots below the history size get the entry's package and
     * class, and the rest are removed so entries from a longer earlier save do not linger. For
     * example, 3 entries write slots 0 to 2 and delete slots 3 to 19.
     */
    public void saveHistory(Context context) {
        if (!historyChanged) {
            return;
        }
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        if (pref == null) {
            return;
        }
        final SharedPreferences.Editor pe = pref.edit();
        final String pkgKey = context
                .getString(R.string.pref_mushroom_history_pkg);
        final String clsKey = context
                .getString(R.string.pref_mushroom_history_cls);
        final int size = history.size();
        for (int i = 0; i < 20; ++i) {
            if (i < size) {
                final
                AtokDirect.HistoryEntry entry = (AtokDirect.HistoryEntry) history
                        .get(i);
                pe.putString(pkgKey + Integer.toString(i), entry.getPackageName());
                pe.putString(clsKey + Integer.toString(i), entry.getClassName());
            } else {
                pe.remove(pkgKey + Integer.toString(i));
                pe.remove(clsKey + Integer.toString(i));
            }
        }
        // commit writes synchronously, and only afterwards is historyChanged cleared.
        pe.commit();
        historyChanged = false;
    }
}
