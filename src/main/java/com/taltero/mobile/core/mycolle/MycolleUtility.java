/*
 * Runs a tabbed screen where the user keeps one ordered list of entries per symbol category; each
 * tab's list comes from the shared MyColleInit repository, is edited in place and is saved back in
 * onPause. Option-menu picks, context-menu picks and list clicks all go through handleMenuAction,
 * which either changes currentList at once or opens a MycolleDialogFragment; that fragment reports
 * back through onDialogPositive, onDialogNegative and onDialogCancel. Export and import run in
 * stages: a file chooser, then onActivityResult stores targetFileUri and shows a confirm dialog,
 * and only the confirming button calls MycolleFileHandler. The tab indices are static and are set
 * in onCreate, which must run before any menu or dialog code reads them.
 */
package com.taltero.mobile.core.mycolle;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.taltero.mobile.core.apptheme.ThemedListActivity;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.io.FileChooser;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.google.android.material.tabs.TabLayout;
import com.justsystems.atokmobile.pv.service.R;

import fileutil.FileUriHelper;

import java.io.File;
import java.io.IOException;

public class MycolleUtility extends ThemedListActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ViewPager.OnPageChangeListener,
		MycolleDialogFragment.MycolleDialogListener
{
    /**
     * Item ids shared by the options menu, the context menu and the switch in handleMenuAction, so
     * each value must stay unique across both menus.
     */
    private static final int EDIT_MENU_ITEM = 1;
    private static final int ADD_MENU_ITEM = 2;
    private static final int REMOVE_ALL_MENU_ITEM = 3;
    private static final int DELETE_CONTEXT_MENU_ITEM = 4;
    private static final int MOVE_UP_CONTEXT_MENU_ITEM = 5;
    private static final int MOVE_DOWN_CONTEXT_MENU_ITEM = 6;
    private static final int MOVE_FIRST_CONTEXT_MENU_ITEM = 7;
    private static final int MOVE_LAST_CONTEXT_MENU_ITEM = 8;
    private static final int EXPORT_MENU_ITEM = 9;
    private static final int IMPORT_MENU_ITEM = 10;

    /**
     * Dialog type ids. Each one is handed to MycolleDialogFragment and comes back as the type
     * argument of the listener callbacks, which branch on it.
     */
    private static final int DIALOG_INSERT = 1;
    private static final int DIALOG_OVERWRITE = 2;
    private static final int DIALOG_DELETE_PICTOGRAPHS = 3;
    private static final int DIALOG_DELETE_UNICODES = 4;
    private static final int DIALOG_DELETE_EMOTICONS = 5;
    private static final int DIALOG_DELETE_SYMBOLS = 6;
    private static final int DIALOG_MYCOLLE_COUNT_LIMIT = 7;
    private static final int DIALOG_NO_TITLE = 8;
    private static final int DIALOG_DUPLICATE = 9;
    private static final int DIALOG_PICTOGRAPH_LIMIT = 10;
    private static final int DIALOG_UNICODE_LIMIT = 11;
    private static final int DIALOG_PICTOGRAPH_SELECTED = 12;
    private static final int DIALOG_UNICODE_SELECTED = 13;
    private static final int DIALOG_NO_PRIVATE_CHARACTERS_EMBEDDED = 14;
    private static final int DIALOG_CONFIRM_OVERWRITE_EXPORT = 15;
    private static final int DIALOG_ERROR = 16;
    private static final int DIALOG_CONFIRM_EXPORT = 17;
    private static final int DIALOG_CONFIRM_IMPORT = 18;
    private static final int DIALOG_EXPORT_COMPLETE = 19;
    private static final int DIALOG_IMPORT_COMPLETE = 20;

    /**
     * Request codes for onActivityResult. The LEGACY pair comes from the file-path chooser and the
     * other pair from the document picker.
     */
    private static final int ACTIVITY_RESULT_IMPORT_LEGACY = 0;
    private static final int ACTIVITY_RESULT_EXPORT_LEGACY = 1;
    private static final int ACTIVITY_RESULT_IMPORT = 2;
    private static final int ACTIVITY_RESULT_EXPORT = 3;

	/**
	 * Set at the end of onCreate from CompatUtils.isApi29OrNewer(). When true, file work goes
	 * through document URIs and cancelled exports can delete the empty target file.
	 */
	private Boolean useExternalStorage;

	/**
	 * Index into tabCategories of the tab whose list is loaded into currentList.
	 */
	private int currentTabIndex = 0;
	/**
	 * Position of the last clicked or long-pressed row. Edit, the context menu and the move/delete
	 * actions all read it.
	 */
	private int selectedItemIndex = 0;

	/**
	 * Title as it was when the insert or overwrite dialog opened ("" for insert). onDialogPositive
	 * uses it to find the row to replace, and it is kept across recreation in onSaveInstanceState.
	 */
	private CharSequence oldMycolleName;
	/**
	 * File chosen in onActivityResult. The confirm dialogs use it, and so do the later export,
	 * import and empty-file delete.
	 */
	private Uri targetFileUri;
	/**
	 * Must be assigned before showMycolleDialog(DIALOG_ERROR), which passes the current value into
	 * the fragment.
	 */
	private String errorMessage;
    /**
     * Performs the export and import. The same instance is also given to the import-complete
     * dialog.
     */
    private MycolleFileHandler fileTransfer = new MycolleFileHandler();

    /**
     * Category for each tab position, in the same order as the tab titles built in onCreate, so
     * tab i shows the list loaded for tabCategories[i].
     */
    public static KeyboardType[] tabCategories;

    private MycollePagerAdapter pagerAdapter;
    private MyColleInit mycolleRepository;
	private TabLayout tabLayout;
	private ViewPager viewPager;
    /**
     * List of the current tab. Edits change it directly, and the repository persists it in
     * onPause.
     */
    private MyColleInit.CollectionCacheEntry currentList;

	/**
	 * Positions of the pictograph, unicode and emoticon tabs, or -1 when that tab is absent. Any
	 * position matching none of them is the symbol tab, which is why the checks below fall through
	 * to it in their final else.
	 */
	private static int firstTabIndex;
	private static int secondTabIndex;
	private static int thirdTabIndex;

	/**
	 * Picks the tab categories with the same two CompatUtils checks, in the same order, that
	 * onCreate uses for titles and tab indices; changing one branch without the other would pair
	 * titles with the wrong lists.
	 */
	static
    {
        if (CompatUtils.isAnalyticsEnabled())
        {
            tabCategories = new KeyboardType[]{ KeyboardType.SYMBOL_PICTOGRAPH, KeyboardType.SYMBOL_EMOTICON, KeyboardType.SYMBOL_GENERAL, };
        }
        else if (CompatUtils.isKeyboardHapticsEnabled())
        {
            tabCategories = new KeyboardType[]{ KeyboardType.SYMBOL_UNICODE, KeyboardType.SYMBOL_EMOTICON, KeyboardType.SYMBOL_GENERAL, };
        }
        else
        {
            tabCategories = new KeyboardType[]{ KeyboardType.SYMBOL_PICTOGRAPH, KeyboardType.SYMBOL_UNICODE, KeyboardType.SYMBOL_EMOTICON, KeyboardType.SYMBOL_GENERAL, };
        }
    }

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	/**
	 * Keeps the tabs in step with swipes: selecting the tab fires the tab listener, which calls
	 * switchTab and sets the pager to the same page.
	 */
	@Override
	public void onPageSelected(int position)
	{
		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		TabLayout.Tab tab = tabLayout.getTabAt(position);
		if (tab != null)
		{
			tab.select();
		}
	}

    /**
     * Closes an open context menu only on a real tab change, because that menu acts on
     * selectedItemIndex of the old list.
     */
    private void switchTab(final int tabIndex)
    {
        if (currentTabIndex != tabIndex)
        {
            closeContextMenu();
        }

        currentTabIndex = tabIndex;
        // Reloads the list for the new category from the repository each time, so currentList
        // always matches currentTabIndex.
        currentList = mycolleRepository.load(tabCategories[currentTabIndex], this);

        viewPager.setCurrentItem(tabIndex);
        refreshCurrentPage();
    }

    /**
     * Dismisses the fragment under the shared tag only when it still holds a showing dialog; this
     * keeps at most one such dialog on screen.
     */
    private void dismissDialog()
    {
        MycolleDialogFragment dialog = (MycolleDialogFragment) getSupportFragmentManager().findFragmentByTag("MycolleDialogFragment");
        if (dialog == null)
        {
            return;
        }
        Dialog dialogi = dialog.getDialog();
        if (dialogi == null)
        {
            return;
        }
        if (!dialogi.isShowing())
        {
            return;
        }

        dialog.dismiss();
    }

    /**
     * Tab-listener entry point; it only delegates to switchTab.
     */
    private void selectTab(final int tabIndex)
    {
        switchTab(tabIndex);
    }

    /**
     * Assumes selectedItemIndex is within currentList; handleMenuAction checks the bound before
     * calling it, but onCreateContextMenu does not.
     */
    private CharSequence getSelectedTitle()
    {
        return currentList.get(selectedItemIndex);
    }

    /**
     * Shows the dialog for the given id, replacing any dialog already shown.
     */
    private void showMycolleDialog(int type)
    {
        MycolleDialogFragment f = null;
        int maxLength;
        // Each case builds the fragment with only the state that dialog shows, so errorMessage,
        // targetFileUri or oldMycolleName must be set before the call for the matching types.
        switch(type)
        {
            case DIALOG_INSERT:
            case DIALOG_OVERWRITE:
                // Emoticon entries may be up to 100 characters and other titles up to 10. In the
                // four-tab layout thirdTabIndex is 2, so tab 2 allows 100 and tab 3 (symbols)
                // allows 10.
                if (currentTabIndex == thirdTabIndex)
                {
                    maxLength = 100;
                }
                else
                {
                    maxLength = 10;
                }
                // Insert starts empty. Overwrite records the selected title so onDialogPositive
                // can find and replace that row later.
                if (type == DIALOG_INSERT)
                {
                    oldMycolleName = "";
                    f = MycolleDialogFragment.newInstance(type, maxLength);
                }
                else
                {
                    oldMycolleName = getSelectedTitle();
                    f = MycolleDialogFragment.newInstance(type, maxLength, oldMycolleName);
                }
                break;
            case DIALOG_ERROR:
                f = MycolleDialogFragment.newInstance(type, errorMessage);
                break;
            case DIALOG_CONFIRM_OVERWRITE_EXPORT:
            case DIALOG_CONFIRM_EXPORT:
            case DIALOG_CONFIRM_IMPORT:
            case DIALOG_EXPORT_COMPLETE:
                f = MycolleDialogFragment.newInstance(type, targetFileUri);
                break;
            case DIALOG_IMPORT_COMPLETE:
                f = MycolleDialogFragment.newInstance(type, fileTransfer);
                break;
            default:
                f = MycolleDialogFragment.newInstance(type);
                break;

        }

        // The old dialog is dismissed before the new one is added, so a follow-up dialog such as
        // DIALOG_NO_TITLE replaces the input dialog that caused it.
        dismissDialog();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(f, "MycolleDialogFragment");
        // Lets the dialog be shown even after the activity's state has been saved, as can happen
        // when it comes from onActivityResult.
        ft.commitAllowingStateLoss();
    }

    /**
     * Starts the right chooser for the menu id: save or create for export and open for import,
     * each with the request code that onActivityResult expects. Other ids do nothing.
     */
    private void startFileChooser(int type)
    {
        String importFilter = "text/plain";
        try
        {
            if (type == EXPORT_MENU_ITEM)
            {
                // Without document storage the path-based chooser is used, with its file filter;
                // otherwise a document is created or opened by MIME type.
                if(!useExternalStorage)
                {
                    FileChooser.startSaveChooser(this, "mycolle.txt", R.array.user_dic_filter, ACTIVITY_RESULT_EXPORT_LEGACY);
                }
                else
                {

                    FileChooser.startCreateDocument(this, importFilter, "mycolle.txt", ACTIVITY_RESULT_EXPORT);
                }
            }
            else if (type == IMPORT_MENU_ITEM)
            {
                if(!useExternalStorage)
                {
                    FileChooser.startOpenChooser(this, R.array.user_dic_filter, ACTIVITY_RESULT_IMPORT_LEGACY);
                }
                else
                {
                    FileChooser.startOpenDocument(this, "text/plain", ACTIVITY_RESULT_IMPORT);
                }
            }
        }
        catch (IOException e)
        {
            // A chooser that cannot start is shown as an error dialog rather than being passed on.
            errorMessage = getResources().getString(R.string.dialog_message_error_porting_cannot_use_external_storage);
            showMycolleDialog(DIALOG_ERROR);
        }
    }

    /**
     * The partial refresh redraws only the page at the selected tab position, which works because
     * switchTab keeps tab and pager on the same index.
     */
    private void refreshPages(boolean all)
    {
        if (all)
        {
            pagerAdapter.refreshAllPages();
        }
        else
        {
            int position = tabLayout.getSelectedTabPosition();
            pagerAdapter.refreshPage(position);
        }
    }

    void refreshCurrentPage()
    {
        refreshPages(false);
    }

    /**
     * Remove-all is enabled only when the current list has entries; onCreateOptionsMenu always
     * adds that item, so findItem finds it.
     */
    private void updateMenuState(Menu menu)
    {
        boolean hasItem = currentList.size() > 0;
        MenuItem item = menu.findItem(REMOVE_ALL_MENU_ITEM);
        item.setEnabled(hasItem);
    }

    /**
     * Reads the document's size from the content resolver and deletes it when the size is 0, so a
     * cancelled document-API export leaves no empty file behind. A failed delete is only logged.
     */
    public void deleteIfEmpty()
    {
        ContentResolver contentResolver = getContentResolver();
        Cursor c = contentResolver.query(targetFileUri, null, null, null, null);
        int nameIndex = c.getColumnIndex(OpenableColumns.SIZE);
        c.moveToFirst();
        if(c.getLong(nameIndex) == 0)
        {
            try
            {
                DocumentsContract.deleteDocument(contentResolver, targetFileUri);
            }
            catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Main dispatcher for every menu action; returns false only for unknown ids, so the framework
     * can handle those itself.
     */
    boolean handleMenuAction(int id)
    {
        boolean ret = true;
        // Taken before the switch with a bounds check, so the move and delete cases still get a
        // value ("") when the index is past the end of the list.
        CharSequence title = (selectedItemIndex < currentList.size()) ? getSelectedTitle() : "";

        switch (id)
        {
            case ADD_MENU_ITEM:
                // The pictograph and unicode tabs never open the text input dialog; adding there
                // only shows a limit dialog.
                if (currentTabIndex == firstTabIndex)
                {
                    showMycolleDialog(DIALOG_PICTOGRAPH_LIMIT);
                }
                else if (currentTabIndex == secondTabIndex)
                {
                    showMycolleDialog(DIALOG_UNICODE_LIMIT);
                }
                else
                {
                    // At most 500 entries per list. With 500 present the count-limit dialog shows
                    // instead of the input dialog; onDialogPositive checks the cap again on
                    // insert.
                    if (currentList.size() >= 500)
                    {
                        showMycolleDialog(DIALOG_MYCOLLE_COUNT_LIMIT);
                    }
                    else
                    {
                        showMycolleDialog(DIALOG_INSERT);
                    }
                }
                break;

            case REMOVE_ALL_MENU_ITEM:
                if (currentTabIndex == firstTabIndex)
                {
                    showMycolleDialog(DIALOG_DELETE_PICTOGRAPHS);
                }
                else if (currentTabIndex == secondTabIndex)
                {
                    showMycolleDialog(DIALOG_DELETE_UNICODES);
                }
                else if (currentTabIndex == thirdTabIndex)
                {
                    showMycolleDialog(DIALOG_DELETE_EMOTICONS);
                }
                else
                {
                    showMycolleDialog(DIALOG_DELETE_SYMBOLS);
                }
                break;

            case EDIT_MENU_ITEM:
                if (currentTabIndex == firstTabIndex)
                {
                    showMycolleDialog(DIALOG_PICTOGRAPH_SELECTED);
                }
                else if (currentTabIndex == secondTabIndex)
                {
                    showMycolleDialog(DIALOG_UNICODE_SELECTED);
                }
                else
                {
                    showMycolleDialog(DIALOG_OVERWRITE);
                }
                break;

            // Move and delete act by title, not index, so they rely on titles in a list being
            // unique, which the duplicate check on insert and overwrite keeps.
            case DELETE_CONTEXT_MENU_ITEM:
                currentList.delete(title);
                refreshCurrentPage();
                break;

            case MOVE_UP_CONTEXT_MENU_ITEM:
                currentList.moveUp(title);
                refreshCurrentPage();
                break;

            case MOVE_DOWN_CONTEXT_MENU_ITEM:
                currentList.moveDown(title);
                refreshCurrentPage();
                break;
            case MOVE_FIRST_CONTEXT_MENU_ITEM:
                currentList.moveFirst(title);
                refreshCurrentPage();
                break;
            case MOVE_LAST_CONTEXT_MENU_ITEM:
                currentList.moveLast(title);
                refreshCurrentPage();
                break;
            case EXPORT_MENU_ITEM:
            case IMPORT_MENU_ITEM:
                startFileChooser(id);
                break;
            default:
                ret = false;
        }
        return ret;
    }

    /**
     * Newlines become spaces, so a typed "a\nb" is stored as "a b" and every entry stays on one
     * line.
     */
    private String readTitleInput(Dialog dialog)
    {
        EditText text = (EditText) dialog.findViewById(R.id.Title);
        String str = text.getText().toString().replaceAll("\n", " ");
        return str;
    }

    /**
     * Cancelling the export confirm in document mode deletes the target when it is still empty.
     */
    @Override
    public void onDialogCancel(int type, DialogInterface dialog)
    {
        dialog.dismiss();
        if (type == DIALOG_CONFIRM_EXPORT && useExternalStorage)
        {
            deleteIfEmpty();
        }
    }

    /**
     * Handles the confirm button of the input and delete-all dialogs; the other types need nothing
     * here.
     */
    @Override
    public void onDialogPositive(int type, DialogInterface dialog, int which)
    {
        switch(type)
        {
            case DIALOG_INSERT:
            case DIALOG_OVERWRITE:
                String title = readTitleInput((Dialog) dialog);

                // An empty title or one with private-use characters reopens a warning dialog
                // instead of saving.
                if (title.length() <= 0)
                {
                    showMycolleDialog(DIALOG_NO_TITLE);
                }
                else if(CompatUtils.containsPrivateUseCharacter(title))
                {
                    showMycolleDialog(DIALOG_NO_PRIVATE_CHARACTERS_EMBEDDED);
                }
                else
                {
                    // Skips the rest, including the refresh, when an overwrite leaves the title
                    // unchanged. For insert, oldMycolleName is "" and the title is non-empty here,
                    // so this never matches.
                    if (oldMycolleName.equals(title))
                    {
                        return;
                    }
                    // Rejects a title already in the list, so titles stay unique.
                    if (currentList.contains(title))
                    {
                        showMycolleDialog(DIALOG_DUPLICATE);
                    }
                    else
                    {
                        if (type == DIALOG_INSERT)
                        {
                            // Checks the 500 cap again, because the list can change between
                            // opening the dialog and confirming it.
                            if (currentList.size() < 500)
                            {
                                currentList.append(title);
                            }
                        }
                        else
                        {
                            int index;
                            // Finds the row by its old title rather than selectedItemIndex, and
                            // skips the write when that title is no longer there (-1).
                            index = currentList.find(oldMycolleName);
                            if (index != -1)
                            {
                                currentList.replace(title, index);
                            }
                        }
                    }
                }
                refreshCurrentPage();
                break;
            case DIALOG_DELETE_PICTOGRAPHS:
            case DIALOG_DELETE_UNICODES:
            case DIALOG_DELETE_EMOTICONS:
            case DIALOG_DELETE_SYMBOLS:
                currentList.deleteAll();
                refreshCurrentPage();
                break;
            default:
                break;
        }
    }

    /**
     * Also receives the file dialogs' buttons. The negative button only finishes the activity in
     * document mode, after deleting an empty target. Any other button value runs the confirmed
     * export or import.
     */
    @Override
    public void onDialogNegative(int type, DialogInterface dialog, int which)
    {
        dialog.dismiss();

        int nextDialog = -1;
        switch (which)
        {
            case DialogInterface.BUTTON_NEGATIVE:
                if (useExternalStorage)
                {
                    deleteIfEmpty();
                    finish();
                }
                break;
            // The boolean after "txt" is true in legacy mode, where targetFileUri is a plain file
            // URI. The result picks the follow-up dialog, and errorMessage is set before it is
            // shown.
            default:
                if(type == DIALOG_CONFIRM_OVERWRITE_EXPORT
                    || type == DIALOG_CONFIRM_EXPORT)
                {
                    if (fileTransfer.exportToUri(this, targetFileUri, "txt", !useExternalStorage))
                    {
                        nextDialog = DIALOG_EXPORT_COMPLETE;
                    }
                    else
                    {
                        nextDialog = DIALOG_ERROR;
                        errorMessage = getResources().getString(R.string.dialog_message_error_export_file_failed_output);
                    }
                }
                else if(type == DIALOG_CONFIRM_IMPORT)
                {
                    // A successful import refreshes only the visible page, then shows a summary
                    // built from fileTransfer.
                    if (fileTransfer.importFromUri(this, targetFileUri))
                    {
                        nextDialog = DIALOG_IMPORT_COMPLETE;
                        refreshCurrentPage();
                    }
                    else
                    {
                        nextDialog = DIALOG_ERROR;
                        errorMessage = getResources().getString(R.string.dialog_message_error_import_file_missing);
                    }
                }
                break;
        }
        if(nextDialog != -1)
        {
            showMycolleDialog(nextDialog);
        }
    }

	/**
	 * Saved targetFileUri and oldMycolleName are restored first, so dialogs recreated with the
	 * activity still find the file and the row they refer to.
	 */
	@Override
    public void onCreate(Bundle bundle)
    {
        Logger.logDebug(this, "onCreate " + hashCode());
        super.onCreate(bundle);

        setContentView(R.layout.mycolle_list);

        if (bundle != null)
        {
			String targetUriString = bundle.getString("targetFile");
			if(targetUriString != null)
			{
				targetFileUri = Uri.parse(targetUriString);
			}
            oldMycolleName = bundle.getCharSequence("oldMycolle");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
		String[] tabTitles;
		// These branches must mirror the static block: firstTabIndex, secondTabIndex and
		// thirdTabIndex mark the pictograph, unicode and emoticon tabs, and -1 marks a missing
		// one.
		if (CompatUtils.isAnalyticsEnabled())
		{
			tabTitles = new String[]{
					getString(R.string.pictograph), getString(R.string.emoticon), getString(R.string.symbol),
			};
			firstTabIndex = 0;
			secondTabIndex = -1;
			thirdTabIndex = 1;
		}
		else if (CompatUtils.isKeyboardHapticsEnabled())
        {
            tabTitles = new String[]{
                    getString(R.string.unicode), getString(R.string.emoticon), getString(R.string.symbol),
            };
            firstTabIndex = -1;
            secondTabIndex = 0;
            thirdTabIndex = 1;
        }
        else
        {
            tabTitles = new String[]{
                    getString(R.string.pictograph), getString(R.string.unicode), getString(R.string.emoticon), getString(R.string.symbol),
            };
            firstTabIndex = 0;
            secondTabIndex = 1;
            thirdTabIndex = 2;
        }
        // The "extra_list" intent extra picks the page to open on, 0 by default.
        final int EXTRA_LIST_DEFAULT = 0;
        final String EXTRA_LIST = "extra_list";

        int extra = getIntent().getIntExtra(EXTRA_LIST, EXTRA_LIST_DEFAULT);

        mycolleRepository = MyColleInit.getInstance();
        // The list for tab 0 loads before any tab or pager callback runs, so currentList is never
        // null once onCreate ends.
        currentList = mycolleRepository.load(tabCategories[currentTabIndex], this);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// The activity listens to page changes so a swipe also moves the selected tab.
		viewPager.setOnPageChangeListener(this);
        pagerAdapter = new MycollePagerAdapter(this, tabTitles.length);
		viewPager.setAdapter(pagerAdapter);
		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		int i = 0;
		int length = tabTitles.length;

		while (i < length)
		{
			String title = tabTitles[i];
			tabLayout.addTab(tabLayout.newTab().setText(title));
			i++;
		}

		// Only a newly selected tab loads a list; reselecting or leaving a tab does nothing.
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{

			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{

			}

			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				selectTab(tab.getPosition());
			}
		});
        viewPager.setCurrentItem(extra);
        // Set last, but read only later, from menu actions and dialog callbacks.
        useExternalStorage = CompatUtils.isApi29OrNewer();
    }

    @Override
    protected void onDestroy()
    {
        Logger.logDebug(this, "onDestroy " + hashCode());
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        Logger.logDebug(this, "onResume " + hashCode());
        super.onResume();
        refreshPages(true);
    }

    /**
     * Writes every list back through the repository before the activity leaves the foreground.
     * onResume then redraws all pages from the repository state.
     */
    @Override
    protected void onPause()
    {
        Logger.logDebug(this, "onPause " + hashCode());
        mycolleRepository.save(this);
        super.onPause();
    }

    /**
     * Keeps the chosen file and the title being edited, so a confirm or overwrite dialog still
     * works after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Logger.logDebug(this, "onSaveInstanceState " + hashCode());
        super.onSaveInstanceState(outState);
		if(targetFileUri != null)
		{
			outState.putString("targetFile", targetFileUri.toString());
		}
        if (oldMycolleName != null)
        {
            outState.putCharSequence("oldMycolle", oldMycolleName);
        }
    }

    /**
     * Back always closes the screen at once. Every other key returns false without reaching the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Turns each chooser result into a confirm or error dialog. A cancelled result or null data
     * shows nothing, and unknown request codes go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.logDebug(this, "onAcitivityResult");
        int dialogId = -1;
        switch(requestCode)
        {
            case ACTIVITY_RESULT_IMPORT:
            case ACTIVITY_RESULT_EXPORT:
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    targetFileUri = data.getData();
                    // An OK result with no URI shows an error; for import, the message says the
                    // file is missing.
                    if (targetFileUri == null)
                    {
                        if (requestCode == ACTIVITY_RESULT_IMPORT)
                        {
                            errorMessage = getResources().getString(R.string.dialog_message_error_import_settings_file_missing);
                        }
                        dialogId = DIALOG_ERROR;
                    }
                    else
                    {
                        dialogId = (requestCode == ACTIVITY_RESULT_IMPORT) ? DIALOG_CONFIRM_IMPORT : DIALOG_CONFIRM_EXPORT;
                    }
                }
                break;
            case ACTIVITY_RESULT_IMPORT_LEGACY:
                if(resultCode == Activity.RESULT_OK && data != null)
                {
                    // A legacy import is confirmed only when the chosen path maps to a file that
                    // exists.
                    File dic = FileUriHelper.toFile(data.getData());
                    targetFileUri = (dic != null) ? Uri.fromFile(dic) : null;
                    if(dic == null || !dic.exists())
                    {
                        errorMessage = getResources().getString(R.string.dialog_message_error_import_settings_file_missing);
                        dialogId = DIALOG_ERROR;
                    }
                    else
                    {
                        dialogId = DIALOG_CONFIRM_IMPORT;
                    }
                }
                break;
            case ACTIVITY_RESULT_EXPORT_LEGACY:
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    File file = FileUriHelper.toFile(data.getData());
                    if (file == null)
                    {
                        dialogId = DIALOG_ERROR;
                        break;
                    }
                    String filetype = FileUriHelper.getExtension(file);
                    // Adds ".txt" to any name without that extension: "list" becomes "list.txt"
                    // and "list.csv" becomes "list.csv.txt".
                    if(filetype == null || !filetype.equals("txt"))
                    {
                        file = new File(file.getPath() + ".txt");
                    }
                    targetFileUri = Uri.fromFile(file);
                    // An existing file gets the overwrite confirm; a new one gets the plain export
                    // confirm.
                    dialogId = file.exists() ? DIALOG_CONFIRM_OVERWRITE_EXPORT : DIALOG_CONFIRM_EXPORT;
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
        if(dialogId != -1)
        {
            showMycolleDialog(dialogId);
        }
    }

    /**
     * The menu is cleared and rebuilt with fixed ids and order. Import is left out on tablets, so
     * IMPORT_MENU_ITEM can only reach handleMenuAction on other devices.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Logger.logInfo(this, "onCreateOptionsMenu");
        menu.clear();
        MenuItem item = menu.add(0, ADD_MENU_ITEM, 1, R.string.add);
        item.setIcon(android.R.drawable.ic_menu_add)
            .setEnabled(true)
            .setShortcut('1', 'n');
        item = menu.add(0, REMOVE_ALL_MENU_ITEM, 2, R.string.delete_all);
        item.setIcon(android.R.drawable.ic_menu_delete)
            .setShortcut('4', 'a');

        item = menu.add(0, EXPORT_MENU_ITEM, 3, R.string.export_);
        item.setIcon(android.R.drawable.ic_menu_save)
                .setShortcut('5', 'e');

        if(!CompatUtils.isTablet())
        {
            item = menu.add(0, IMPORT_MENU_ITEM, 4, R.string.import_);
            item.setIcon(android.R.drawable.ic_menu_set_as)
                    .setShortcut('6', 'i');
        }
        updateMenuState(menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Menus are shown again after list edits, so the remove-all state is checked again here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Logger.logInfo(this, "onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);
        updateMenuState(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        return handleMenuAction(menuItem.getItemId());
    }

	/**
	 * Built for the row in selectedItemIndex, which onItemLongClick sets first. Moves that would
	 * leave the list's ends are left out: with 3 rows and index 2 the menu shows delete, move up
	 * and move first; a single-row list shows only delete.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        CharSequence title = getSelectedTitle();
        LinearLayout h = (LinearLayout) getLayoutInflater().inflate(R.layout.list_menu_item_layout, null);
        TextView t = (TextView) h.findViewById(R.id.alertTitle);
        t.setText(title);
        menu.setHeaderView(h);
        menu.add(0, DELETE_CONTEXT_MENU_ITEM, 1, R.string.delete);
        int listSize = currentList.size();
        if (selectedItemIndex != 0)
        {
            menu.add(0, MOVE_UP_CONTEXT_MENU_ITEM, 2, R.string.move_up);
        }
        if (selectedItemIndex != listSize - 1)
        {
            menu.add(0, MOVE_DOWN_CONTEXT_MENU_ITEM, 3, R.string.move_down);
        }
        if (selectedItemIndex != 0)
        {
            menu.add(0, MOVE_FIRST_CONTEXT_MENU_ITEM, 4, R.string.move_first);
        }
        if (selectedItemIndex != listSize - 1)
        {
            menu.add(0, MOVE_LAST_CONTEXT_MENU_ITEM, 5, R.string.move_last);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        return handleMenuAction(menuItem.getItemId());
    }

	/**
	 * Stores the tapped row, then opens the overwrite dialog, or the notice dialog on the
	 * pictograph and unicode tabs.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		selectedItemIndex = position;
		handleMenuAction(EDIT_MENU_ITEM);
	}

	/**
	 * Only records the row and returns false, so the long click stays unconsumed. The context menu
	 * and its actions then act on this index.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
	{
		selectedItemIndex = position;
		return false;
	}
}
