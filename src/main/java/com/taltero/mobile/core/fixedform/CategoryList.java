/*
 * Lists the user's sentence categories, except the one with _id 1, and lets the user add, rename
 * and delete them through numbered dialogs. refreshCategories re-runs the single cursor opened in
 * onCreate and rebuilds the parallel lists mTitles and mCategoryIds, so one list position indexes
 * both and the adapter. Clicks and menu items set mSelectedPosition and call showDialog with an
 * id; onPrepareDialog fills the title field and mEditedTitle, and DialogClickHandler, built with
 * that same id as its mode, checks the entered name and writes through BaseSentenceProvider.
 * Deleting a category first moves its sentences into category 1, after that category's current
 * highest sort_index.
 */
package com.taltero.mobile.core.fixedform;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.apptheme.ThemedListActivity;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.Logger;
import com.justsystems.atokmobile.pv.service.R;

import dialog.DialogFactory;

import java.util.ArrayList;
import java.util.List;

public final class CategoryList extends ThemedListActivity {
    /**
     * Position of the row last clicked or long-pressed; it indexes mTitles, mCategoryIds and the
     * adapter, and is saved across recreation in onSaveInstanceState.
     */
    private int mSelectedPosition;
    /**
     * Category ids as Long, in the same order as mTitles; rebuilt with it on every refresh.
     */
    private List mCategoryIds;
    /**
     * Title the open dialog started with: "" for add, the current name for edit; static, so it is
     * shared by every instance of this activity.
     */
    private static String mEditedTitle;

    /**
     * Replaced on each refresh; its count also drives the 99-category limit and the duplicate-name
     * check.
     */
    private ArrayAdapter mAdapter;

    /**
     * Opened once in onCreate with where _id <> 1, then re-run with requery on each refresh.
     */
    private Cursor mCategoryCursor;
    private ListView mListView;
    private List mTitles;

    private final class DialogClickHandler implements DialogInterface.OnClickListener {

        /**
         * Equals the dialog id the handler was made for: 1 add, 2 edit, 3 delete; onClick does
         * nothing for any other mode.
         */
        private final int mode;

        public DialogClickHandler(int mode) {
            this.mode = mode;
        }

        /**
         * カテゴリ追加ハンドラ.
         */
        private void addCategory(final Dialog dlg) {
            ContentValues values = new ContentValues();
            values.put("title", readTitle(dlg));
            // Only the title is sent; the provider itself sets sort_index to Integer.MAX_VALUE for
            // new categories.
            getContentResolver().insert(BaseSentenceProvider.categoriesUri, values);

            // カーソルを再取得.
            refreshCategories();
        }

        /**
         * カテゴリ更新ハンドラ.
         */
        private void updateCategory(final Dialog dlg) {
            // Maps the list position to a category id through mCategoryIds, which
            // refreshCategories keeps in step with the adapter.
            long categoryId = (Long) mCategoryIds.get(mSelectedPosition);
            Uri categoryUri = Uri.withAppendedPath(
                    BaseSentenceProvider.categoriesUri, Long.toString(categoryId));
            if (categoryUri == null) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put("title", readTitle(dlg));
            getContentResolver().update(categoryUri, values, null, null);

            // カーソルを再取得.
            refreshCategories();
        }

        /**
         * ダイアログからカテゴリ名を読み込む.
         *
         */
        private String readTitle(Dialog dlg) {
            // 新しいタイトルを取得
            EditText newTitleName = (EditText)dlg.findViewById(R.id.Title);
            String newName = newTitleName.getText().toString();
            // Newlines become spaces so a name stays on one line; "a\nb" is saved as "a b".
            newName = newName.replaceAll("\n", " ");
            return newName;
        }

        /**
         * カテゴリ名集合に重複があるかを判定する.
         *
         */
        private boolean isDuplicateTitle(String newName) {
            // Case-sensitive exact comparison with every title in the list; category 1 is not
            // listed, so its title is not compared.
            for (int i = 0, n = mAdapter.getCount(); i < n; i++) {
                if (newName.equals(mAdapter.getItem(i))) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Dialog dlg = null;
            switch (this.mode) {
            case 1:
            case 2:
                dlg = (Dialog)dialog;
                String newName = readTitle(dlg);
                // The check order matters: an empty name shows dialog 5; an unchanged name closes
                // without writing, which also keeps an edit from matching its own title in the
                // duplicate check; a duplicate shows dialog 6; otherwise the category is written.
                if (newName.length() <= 0) {
                    showDialog(5);
                } else if (mEditedTitle.equals(newName)) {
                    return;
                } else if (isDuplicateTitle(newName)) {
                    showDialog(6);
                } else {
                    if (this.mode == 1) {
                        addCategory(dlg);
                    } else {
                        updateCategory(dlg);
                    }
                }
                break;
            case 3:
                deleteCategory();
                break;
            }
        }
    }

    /**
     * カテゴリを削除する.
     */
    private void deleteCategory() {
        // 移動先カテゴリのsort_indexカウンタの初期値を取得。
        long categoryId = (Long) mCategoryIds.get(mSelectedPosition);
        ContentResolver cr = getContentResolver();
        // The maximum is read for category 1 only once; if it is 10, the moved sentences get 11,
        // 12 and so on in cursor order.
        int sortIndectMax = SortIndexHelper.getMaxSortIndex(this, 1L);

        // センテンスを未分類に移動。
        Cursor cursor = cr.query(
                BaseSentenceProvider.sentencesUriForCategory(categoryId), // uri
                new String[] { "_id" }, // projection
                null, // where
                null, // whereArgs
                null);
        // The provider's default order is sort_index then _id, so moved sentences keep their
        // relative order at the end of category 1.
        if (cursor != null) {
            Uri sentencesUri = BaseSentenceProvider.sentencesUri;
            String newCategory = Integer.toString(1);
            // One ContentValues is reused; both keys are overwritten on each pass before the
            // update.
            ContentValues values = new ContentValues();
            int count = cursor.getCount();
            int idCol = cursor.getColumnIndex("_id");

            // With an empty category the count is 0, so the loop never reads the cursor.
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                Uri uri = Uri.withAppendedPath(sentencesUri,
                        Long.toString(cursor.getLong(idCol)));
                values.put("category", newCategory);
                values.put("sort_index", ++sortIndectMax);
                cr.update(uri, values, null, null);
                cursor.moveToNext();
            }
            cursor.close();
        }
        // カテゴリを削除。
        Uri uri = Uri.withAppendedPath(
                BaseSentenceProvider.categoriesUri,
                Long.toString(categoryId));
        // The CATEGORY delete route also removes any sentences still in the category before
        // deleting the category row.
        cr.delete(uri, null, null);

        // カーソルを再取得.
        refreshCategories();
    }

    /**
     * 初期化するときはこの関数を用いている.
     */
    private void refreshCategories() {
        // Re-runs the original query so the list reflects provider changes, then rebuilds both
        // lists from scratch so their indexes stay aligned.
        mCategoryCursor.requery();

        mTitles = new ArrayList();
        mCategoryIds = new ArrayList();
        int count = mCategoryCursor.getCount();
        for (int i = 0; i < count; i++) {
            mCategoryCursor.moveToPosition(i);
            mTitles.add((mCategoryCursor.getString(mCategoryCursor
                    .getColumnIndex("title"))));
            mCategoryIds.add(Long.valueOf(mCategoryCursor.getLong(mCategoryCursor
                    .getColumnIndex("_id"))));
        }

        // A new adapter is built each time, so any earlier reference to mAdapter no longer
        // reflects the list.
        mAdapter = new ArrayAdapter(this, R.layout.category_item,
                mTitles);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        // Context-menu items go through the same handler as the options menu, so item 3 opens the
        // delete dialog.
        return handleMenuItem(item.getItemId());
    }

    @Override
    public void onCreate(Bundle icicle) {
        Logger.logDebug(this, "onCreate " + this.hashCode());
        super.onCreate(icicle);
        // Restores the selected row so a dialog shown again after recreation still refers to the
        // same position.
        if (icicle != null) {
            mSelectedPosition = icicle.getInt("selectedPosition");
        }
        if (!CompatUtils.hasActionBar()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.sentence_list);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        mListView = (ListView) findViewById(R.id.List);

        if (CompatUtils.hasActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Category 1 is the destination deleteCategory moves sentences into, so it is kept out of
        // the list and cannot be renamed or deleted here.
        String where = "_id <> 1";
        mCategoryCursor = CompatUtils.queryCursor(
                this,
                BaseSentenceProvider.categoriesUri,
                CategoryColumns.projection,
                where,
                null,
                null);
        // A failed query ends the activity before any list or listener is set up.
        if (mCategoryCursor == null) {
            finish();
            return;
        }

        // FIXME: mCategoryCursor.close()していない
        // (cursorは初めからこの画面で画面表示が終わるまで掴みっぱなし)
        refreshCategories();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView av, View view, int itemPosition, long id) {
                mSelectedPosition = itemPosition;
                // A tap selects the row and opens the edit dialog 2.
                showDialog(2);
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView av, View view, int itemPosition, long id) {
                mSelectedPosition = itemPosition;
                // Returning false leaves the long press unconsumed, so the context menu registered
                // below still appears for the row just selected.
                return false;
            }
        });

        mListView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {

        // The header uses mSelectedPosition, which the long-click listener set before the menu was
        // built.
        menu.setHeaderTitle((CharSequence) mAdapter
                .getItem(mSelectedPosition));
        // 削除メニュー
        menu.add(0, 3, 2,
                R.string.delete);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Logger.logDebug(this, "onCreateDialog : " + id);

        // Each handler's mode is the dialog id, so dialog 4's OK button gets mode 4, which onClick
        // ignores.
        final DialogClickHandler handler = new DialogClickHandler(id);
        switch (id) {

        case 1: {
            LayoutInflater inflater = LayoutInflater.from(this);
            View dlgView = inflater.inflate(R.layout.dlg_edit_title, null);

            // カテゴリ追加ダイアログを生成。
            Dialog dlg = DialogFactory.builder(this)
                    .setTitle(R.string.ffs_add_category)
                    .setView(dlgView)
                    .setPositiveButton(R.string.ok, handler)
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            return dlg;
        }

        case 2: {
            LayoutInflater inflater = LayoutInflater.from(this);
            View dlgView = inflater.inflate(R.layout.dlg_edit_title, null);

            // カテゴリ編集ダイアログを生成。
            Dialog dlg = DialogFactory.builder(this)
                    .setTitle(R.string.ffs_edit_category)
                    .setView(dlgView)
                    .setPositiveButton(R.string.ok, handler)
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            return dlg;
        }

        case 3: {
            // カテゴリ削除ダイアログを生成。
            Dialog dlg = DialogFactory.builder(this)
                    .setTitle(R.string.ffs_list_label)
                    .setMessage(R.string.ffs_alert_delete_category)
                    .setPositiveButton(R.string.yes, handler)
                    .setNegativeButton(R.string.no, null)
                    .create();
            return dlg;
        }

        case 4: {
            // カテゴリ数が99個を超える場合、追加失敗のダイアログを生成。
            Dialog dlg = DialogFactory.builder(this)
                    .setTitle(R.string.ffs_list_label)
                    .setMessage(R.string.err_category_max)
                    .setPositiveButton(R.string.ok, handler)
                    .create();
            return dlg;
        }

        case 5: {
            // カテゴリ名が空の場合のダイアログを生成。
            Dialog dlg = DialogFactory.builder(this)
                    .setTitle(R.string.ffs_list_label)
                    .setMessage(R.string.err_category_length_min)
                    .setPositiveButton(R.string.ok, null)
                    .create();
            return dlg;
        }

        case 6: {
            // カテゴリ名が重複の場合のダイアログを生成。
            Dialog dlg = DialogFactory.builder(this)
                    .setTitle(R.string.ffs_list_label)
                    .setMessage(R.string.err_same_category_title)
                    .setPositiveButton(R.string.ok, null)
                    .create();
            return dlg;
        }
        }

        // Ids other than 1 to 6 go to the Activity default.
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logVerbose(this, "onCreateOptionsMenu");

        // The menu is cleared and rebuilt with the single "add" item, whose id 1 reaches
        // handleMenuItem.
        menu.clear();
        // 追加メニュー
        MenuItem item = menu.add(0, 1, 1,
                R.string.add_new).setShortcut('1', 'n')
                .setIcon(R.drawable.ic_add_white_24dp);
        if (CompatUtils.hasActionBar()) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item.getItemId());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedPosition", mSelectedPosition);
    }

    @Override
    protected void onPause() {
        Logger.logDebug(this, "onPause " + this.hashCode());
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        Logger.logDebug(this, "onPrepareDialog : " + id);
        super.onPrepareDialog(id, dialog);

        // The add dialog limits names to 30 characters and starts empty with mEditedTitle "", so
        // for an add only an empty name matches it, and that case is caught by the empty check
        // first.
        if (id == 1) {
            EditText titleText = (EditText) dialog.findViewById(R.id.Title);

            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(30);
            titleText.setFilters(filters);

            titleText.setText("");
            mEditedTitle = "";
        } else if (id == 2) {
            EditText titleText = (EditText) dialog
                    .findViewById(R.id.Title);
            try {
                // セットフィルタ。
                InputFilter[] filters = new InputFilter[1];
                filters[0] = new InputFilter.LengthFilter(30);
                titleText.setFilters(filters);

                String title = (String) mAdapter
                        .getItem(mSelectedPosition);
                titleText.setText(title);
                // Remembering the prefilled title lets onClick close without writing when the user
                // saves it unchanged.
                mEditedTitle = title;

            } catch (IllegalArgumentException e) {
                Logger.logErrorWithCause(this, "onPrepareDialog : EDIT_CATEGORY", e);
                dialog.dismiss();
            }
        }
    }

    @Override
    protected void onResume() {
        Logger.logDebug(this, "onResume " + this.hashCode());
        super.onResume();
    }

    boolean handleMenuItem(int menuId) {
        boolean result = true;
        switch (menuId) {
        case 1:
            // At most 99 listed categories, not counting category 1: with 98 shown one more can be
            // added, and at 99 dialog 4 shows instead.
            if (mAdapter.getCount() < 99) {
                showDialog(1);
            } else {
                showDialog(4);
            }
            break;
        case 3:
            showDialog(3);
            break;
        // The toolbar's up button closes this screen.
        case android.R.id.home:
            finish();
            break;
        default:
            // Returning false lets the caller know the item was not handled here.
            result = false;
            break;
        }
        return result;
    }
}
