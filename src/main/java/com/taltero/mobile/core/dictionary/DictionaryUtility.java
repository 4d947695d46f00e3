/*
 * Shows the user dictionary as a word list. From that screen the user can add, change and delete
 * words, clear the dictionary, page through it, and import or export a text file. The dictionary
 * is opened in onCreate and onResume, committed and closed in onPause, and can be null in between.
 * Menu items, context menu items, list clicks and the Delete key all go through onMenuAction by
 * item id. Import and export first pick a file, keep the target in DictionaryDialogHelper and show
 * a dialog whose click listener comes from that helper. launchExportOrImport then starts Exporter
 * or Importer, and the importer's result reloads the list.
 */
package com.taltero.mobile.core.dictionary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.apptheme.ThemedListActivity;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.common.WordListAdapter;
import com.taltero.mobile.core.io.FileChooser;
import com.justsystems.atokmobile.pv.service.R;

import dialog.DialogFactory;
import documents.UriResolver;
import fileutil.FileUriHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DictionaryUtility
  extends ThemedListActivity
  implements WordRegisterDialog.WordRegisterListener, AtokDialogFragment.AtokDialogListener
{
  private ListView listView;
  /**
   * Absolute index of the chosen word in the dictionary. When licensed it includes the page
   * offset, e.g. row 3 on page index 2 gives 2 * 5000 + 3 = 10003.
   */
  int selectedIndex;
  private TextView wordCountView;
  private UserDictionary dictionary;
  /**
   * Keeps the import/export target name and Uri, the overwrite flag and the import options. It is
   * written to the instance state bundle and read back, so a chosen target survives recreation of
   * the activity.
   */
  private DictionaryDialogHelper dictionaryFileState;
  private ImageView storageRateIcon;
  private TextView pageInfoView;
  /**
   * Zero-based page index. It is only meaningful when licensed and the dictionary holds more than
   * 5000 words.
   */
  private int currentPage;
  /**
   * Number of 5000-word pages. It stays 0 when paging is off, so the next-page check in
   * updateMenuItems is false.
   */
  private int pageCount;
  /**
   * Stays null until the end of onCreate. It chooses between the app's own file chooser and the
   * system document picker.
   */
  private Boolean useDocumentProvider;

  // Removes the export target document again if nothing has been written to it.
  private void deleteEmptyDocument() {
    // The Uri is the one the document picker returned for a new document (request 4). Its "_size"
    // column reports how many bytes have been written, and only a size of exactly zero deletes it.
    Uri localUri = this.dictionaryFileState.getTargetUri();
    Cursor localCursor = getContentResolver().query(localUri, null, null, null, null);
    int l1 = localCursor.getColumnIndex("_size");
    localCursor.moveToFirst();
    long l2 = localCursor.getLong(l1);
    if (l2 == 0L)
      try
      {
        DocumentsContract.deleteDocument(getContentResolver(), localUri);
      }
      catch (IOException ex)
      {
        // A failed delete is only printed, and the dialog closes as usual.
        ex.printStackTrace();
      }
  }

  /**
   * Returns false on the last page, so onMenuAction reports the item as unhandled. For example,
   * with pageCount 3 and currentPage 2, 2 + 1 < 3 is false.
   */
  private boolean goToNextPage()
  {
    if (this.currentPage + 1 < this.pageCount) {
      this.currentPage += 1;
      // Passing true lets reloadWordList scroll the new page back to its top.
      refreshDisplay(true);
      return true;
    }
    return false;
  }

  /**
   * Returns false on the first page, matching the enabled state updateMenuItems gives the
   * previous-page item.
   */
  private boolean goToPreviousPage() {
    if (this.currentPage > 0) {
      this.currentPage -= 1;
      refreshDisplay(true);
      return true;
    }
    return false;
  }

  /**
   * True picks a file to import and false picks an export target. The legacy chooser answers with
   * request code 0 or 1 and the document picker with 3 or 4, and onActivityResult tells the four
   * flows apart by these codes.
   */
  private void launchFileChooser(boolean paramBoolean)
  {
    if (!this.useDocumentProvider.booleanValue()) {
      // The app's own chooser reads three extras: open-or-save mode, file name filters and a title
      // resource id.
      Intent localIntent = new Intent(getApplicationContext(), FileChooser.class);
      localIntent.putExtra("action", paramBoolean);
      String[] arrayOfString = getResources().getStringArray(R.array.user_dic_filter);
      localIntent.putExtra("filter", arrayOfString);
      int i1 = paramBoolean ? R.string.open_file : R.string.user_dic_select_export;
      localIntent.putExtra("title", i1);
      startActivityForResult(localIntent, paramBoolean ? 0 : 1);
    } else if (paramBoolean) {
      FileChooser.openDocument(this, "text/plain", 3);
    } else {
      // Creates a new, empty plain-text document. If the export is then cancelled,
      // deleteEmptyDocument removes it.
      FileChooser.createDocument(this, "text/plain", "", 4);
    }
  }

  /**
   * Writes the word count, the page label and the storage icon. It reads currentPage, and it sets
   * pageCount, which the paging menu items and goToNextPage rely on.
   */
  private void updateCountDisplay() {
    Resources localResources = getResources();
    int i3;
    if (this.dictionary == null)
      i3 = 0;
    else
      i3 = this.dictionary.getWordCount();
    StringBuilder localStringBuilder = new StringBuilder().append(Integer.toString(i3));
    int i4 = R.string.user_dic_word_count_post;
    String str = localStringBuilder.append(localResources.getString(i4)).toString();
    this.wordCountView.setText(str);
    this.wordCountView.invalidate();
    if (!CompatUtils.isLicensed()) {
      return;
    }
    // Counts pages with a ceiling division. For 12001 words, 12001 / 5000 = 2 and 2 * 5000 = 10000
    // < 12001, so there are 3 pages. Exactly 10000 words gives 2 pages.
    i3 = this.dictionary.getWordCount();
    // The list is shown in pages of 5000 words.
    if (i3 > 5000) {
      int i2 = i3 / 5000;
      int i6 = i2 * 5000;
      if (i6 < i3) {
        i2 += 1;
      }
      this.pageCount = i2;
      String str2 = String.valueOf(this.currentPage + 1) + "/" + String.valueOf(i2) + " " + localResources.getString(R.string.page);
      this.pageInfoView.setText(str2);
      this.pageInfoView.invalidate();
    } else {
      // At 5000 words or fewer, paging is turned off and any earlier page index is reset, so
      // reloadWordList starts from index 0.
      this.currentPage = 0;
      this.pageCount = 0;
      this.pageInfoView.setText("");
      this.pageInfoView.invalidate();
    }
    if (this.storageRateIcon == null) {
      return;
    }
    // The weight is read as a percentage. For example, 60.0 falls in (50, 75] and shows the 075
    // icon. Zero exactly gets its own icon, and anything above 99.9 shows the full icon.
    UserDictionary localDictionary = this.dictionary;
    double d2;
    if (localDictionary == null)
      d2 = 0.0D;
    else {
      d2 = this.dictionary.getWeight(this);
    }
    int i5;
    if (d2 == 0.0D) {
      i5 = R.drawable.ic_udic_storage_rate_000;
    } else if (d2 <= 25.0D) {
      i5 = R.drawable.ic_udic_storage_rate_025;
    } else if ((25.0D < d2) && (d2 <= 50.0D)) {
      i5 = R.drawable.ic_udic_storage_rate_050;
    } else if ((50.0D < d2) && (d2 <= 75.0D)) {
      i5 = R.drawable.ic_udic_storage_rate_075;
    } else if ((75.0D < d2) && (d2 <= 99.9D)) {
      i5 = R.drawable.ic_udic_storage_rate_099;
    } else {
      i5 = R.drawable.ic_udic_storage_rate_100;
    }
    this.storageRateIcon.setImageResource(i5);
  }

  /**
   * When licensed, only the current page's index range is fetched. Page 1, for example, reads
   * indices 5000 to 9999. Otherwise every word is fetched. Null results are skipped, so the last
   * page can be shorter than 5000.
   */
  private void reloadWordList(boolean paramBoolean)
  {
    List words = new ArrayList();

    int limPage = 0;
    int offsetPage = 0;
    if (this.dictionary != null) {
      if (CompatUtils.isLicensed()) {
        offsetPage = this.currentPage * 5000;
        limPage = offsetPage + 5000;
      } else {
        limPage = this.dictionary.getWordCount();
      }

      int i = offsetPage;

      for (int i2 = limPage; i < i2; i++) {
        Word word = this.dictionary.getWord(i);

        if (word != null) {
          words.add(word);
        }
      }
    }
    // An existing adapter is reused. When true is passed, the list scrolls to the top only if
    // updateWords returns true.
    ListAdapter adapter = this.listView.getAdapter();
    if ((adapter instanceof WordListAdapter)) {
      WordListAdapter wordListAdapter = (WordListAdapter)adapter;
      if ((wordListAdapter.updateWords(words)) && (paramBoolean))
        this.listView.setSelectionFromTop(0, 0);
    }
    else {
      WordListAdapter wordListAdapter = new WordListAdapter(this, R.layout.word_cell, words);
      this.listView.setAdapter(wordListAdapter);
    }
  }

  /**
   * Delete-all and export are enabled only when the list shows at least one row. Previous and next
   * exist only when licensed, so they are looked up only then.
   */
  private void updateMenuItems(Menu paramMenu)
  {
    boolean hasItems = this.listView.getCount() > 0;
    paramMenu.findItem(6).setEnabled(hasItems);
    paramMenu.findItem(4).setEnabled(hasItems);

    if (CompatUtils.isLicensed()) {
      paramMenu.findItem(7).setEnabled(this.currentPage > 0);
      paramMenu.findItem(8).setEnabled(this.currentPage + 1 < this.pageCount);
    }
  }

  @Override
  public void closeScreen()
  {
    finish();
  }

  @Override
  public void onDialogDismissed()
  {
  }

  /**
   * Item ids: 1 add, 2 modify, 3 delete, 4 export, 5 import, 6 delete all, 7 previous page, 8 next
   * page. Ids 2 and 3 work on selectedIndex, which the caller must set first. Nothing is done
   * while the dictionary is closed.
   */
  boolean onMenuAction(int paramInt)
  {
    if (this.dictionary == null) {
      return false;
    }

    switch (paramInt) {
      case 1:
        WordRegisterDialog.newAddDialog().show(getSupportFragmentManager(), WordRegisterDialog.TAG);
        return true;
      case 2:
        // The word is fetched by its absolute index, so selectedIndex must already include the
        // page offset.
        Word word = this.dictionary.getWord(this.selectedIndex);
        if (word != null) {
          WordRegisterDialog.newModifyDialog(this.selectedIndex, word).show(getSupportFragmentManager(), WordRegisterDialog.TAG);
        }

        return true;
      case 3:
        // Both deletes only ask for confirmation here. The removal itself happens in the listener
        // that DictionaryDialogHelper builds for that dialog id.
        showDialog(14);
        return true;
      case 5:
        launchFileChooser(true);
        return true;
      case 4:
        launchFileChooser(false);
        return true;
      case 6:
        showDialog(13);
        return true;
      case 7:
        return goToPreviousPage();
      case 8:
        return goToNextPage();
    }
    return false;
  }

  UserDictionary getUserDictionary()
  {
    return this.dictionary;
  }

  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    Logger.logDebug(this, "onAcitivityResult");
    // Resets the overwrite flag on every result, so a flag left over from an earlier pick never
    // carries into a new one.
    this.dictionaryFileState.setNeedsConfirm(false);
    Uri localUri;
    switch (paramInt1) {
      case 0:
        // -1 is Activity.RESULT_OK. In this case, an import file from the legacy chooser; the
        // import dialog opens only if the file exists.
        if ((paramInt2 == -1) && (paramIntent != null)) {
          File localObject2 = FileUriHelper.toFile(paramIntent.getData());
          this.dictionaryFileState.setTargetFile(((File)localObject2).getPath());
          localUri = Uri.fromFile((File)localObject2);
          this.dictionaryFileState.setTargetUri(localUri);
          if (((File)localObject2).exists()) {
            showDialog(15);
          }
        }

        return;
      case 1:
        if ((paramInt2 == -1) && (paramIntent != null)) {
          File localObject2 = FileUriHelper.toFile(paramIntent.getData());
          if (localObject2 != null) {
            String str = FileUriHelper.getExtension((File)localObject2);
            if ((str == null) || (!str.equals("txt"))) {
              // Makes sure the export name ends in ".txt". For example, "words" becomes
              // "words.txt" and "words.csv" becomes "words.csv.txt".
              localObject2 = new File(((File)localObject2).getPath() + ".txt");
            }
            localUri = Uri.fromFile((File)localObject2);
            this.dictionaryFileState.setTargetUri(localUri);
            // An existing file is marked for overwrite confirmation before the export dialog
            // opens.
            if (((File)localObject2).exists()) {
              this.dictionaryFileState.setNeedsConfirm(true);
            }
            this.dictionaryFileState.setTargetFile(((File)localObject2).getPath());
            showDialog(16);
          }
        }

        return;
      // The result from Importer. On success the dictionary is reopened if needed and the list is
      // redrawn from the first page.
      case 2:
        if (paramInt2 != -1)
          break;
        if (this.dictionary == null) {
          this.dictionary = UserDictionary.open(this);
        }
        this.currentPage = 0;
        refreshDisplay(true);
        return;
      // Document picker results carry a content Uri rather than a file. The display name comes
      // from UriResolver and is shown in the dialog's file name field.
      case 3:
        if ((paramInt2 == -1) && (paramIntent != null)) {
          localUri = paramIntent.getData();
          this.dictionaryFileState.setTargetUri(localUri);
          if (localUri != null) {
            String str = UriResolver.fromUri(this, localUri).getName();
            this.dictionaryFileState.setTargetFile(str);
            showDialog(15);
          }
        }
        return;
      case 4:
        if ((paramInt2 == -1) && (paramIntent != null)) {
          localUri = paramIntent.getData();
          this.dictionaryFileState.setTargetUri(localUri);
          if (localUri != null) {
            String str = UriResolver.fromUri(this, localUri).getName();
            this.dictionaryFileState.setTargetFile(str);
            showDialog(16);
          }
        }
        return;
      default:
        super.onActivityResult(paramInt1, paramInt2, paramIntent);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    return onMenuAction(paramMenuItem.getItemId());
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    Logger.logDebug(this, "onCreate " + hashCode());
    super.onCreate(paramBundle);
    setContentView(R.layout.user_dictionary);
    setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
    this.dictionary = UserDictionary.open(this);
    this.dictionaryFileState = new DictionaryDialogHelper(this);
    this.wordCountView = ((TextView)findViewById(R.id.UserWordsCount));
    this.listView = ((ListView)findViewById(R.id.wordListView));
    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong) {
          // The click position is relative to the current page, so the page offset is added before
          // opening the modify dialog.
          DictionaryUtility.this.selectedIndex = paramAnonymousInt;
          if (CompatUtils.isLicensed()) {
            DictionaryUtility.this.selectedIndex += DictionaryUtility.this.currentPage * 5000;
          }
          DictionaryUtility.this.onMenuAction(2);
        }
      });
    this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong) {
          DictionaryUtility.this.selectedIndex = paramAnonymousInt;
          if (CompatUtils.isLicensed()) {
            DictionaryUtility.this.selectedIndex += DictionaryUtility.this.currentPage * 5000;
          }
          // Returns false so the long press is not consumed and the registered context menu still
          // opens. That menu then shows the word at selectedIndex.
          return false;
        }
      });
    this.listView.setOnCreateContextMenuListener(this);
    if (paramBundle != null) {
      // Restores the import/export target saved in onSaveInstanceState, so the legacy dialogs can
      // show it again after recreation.
      this.dictionaryFileState.restoreState(paramBundle);
    }

    if (CompatUtils.isLicensed()) {
      // The storage icon and the page label exist only when licensed. updateCountDisplay relies on
      // this.
      this.storageRateIcon = ((ImageView)findViewById(R.id.dicStorage));
      this.storageRateIcon.setImageResource(R.drawable.ic_udic_storage_rate_000);
      this.storageRateIcon.setVisibility(View.VISIBLE);
      this.pageInfoView = ((TextView)findViewById(R.id.PageInfo));
      this.pageInfoView.setVisibility(View.VISIBLE);
    }
    refreshWordList();
    this.useDocumentProvider = CompatUtils.isApi29OrNewer();
  }

  @Override
  public void onCreateContextMenu(ContextMenu paramContextMenu, View paramView, ContextMenu.ContextMenuInfo paramContextMenuInfo)
  {
    Word word = this.dictionary.getWord(this.selectedIndex);
    if (word == null) {
      return;
    }
    LinearLayout contextTitleView = (LinearLayout)getLayoutInflater().inflate(R.layout.list_menu_item_layout, null);
    TextView wordView = (TextView)contextTitleView.findViewById(R.id.alertTitle);
    wordView.setText(word.getText());
    paramContextMenu.setHeaderView(contextTitleView);
    // Adds only a delete item, with id 3, under a header that shows the word.
    paramContextMenu.add(0, 3, 2, R.string.delete).setIcon(android.R.drawable.ic_menu_delete).setShortcut('3', 'D');
  }

  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    Logger.logDebug(this, "onCreateDialog : " + paramInt);

    // The positive button's action for each dialog id comes from DictionaryDialogHelper, so this
    // method only builds the dialog's look.
    DialogInterface.OnClickListener listener = this.dictionaryFileState.createClickListener(paramInt);
    Dialog dialog = null;

    switch (paramInt) {
      case 13:
        dialog = DialogFactory.create(this)
                .setTitle(R.string.user_dic_dlg_title)
                .setMessage(R.string.user_dic_alert_delete_all)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, listener)
                .create();
        break;
      case 14:
        dialog = DialogFactory.create(this)
                .setTitle(R.string.user_dic_dlg_title)
                .setMessage(R.string.user_dic_alert_delete)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, listener)
                .create();
        break;
      case 15:
        View importDlgView = LayoutInflater.from(this).inflate(R.layout.dlg_import, null);
        dialog = DialogFactory.create(this)
                .setView(importDlgView)
                .setTitle(R.string.user_dic_import)
                .setPositiveButton(R.string.register, listener)
                .setNegativeButton(R.string.cancel, null)
                .create();
        break;
      case 16:
        DialogInterface.OnCancelListener cancelListener = null;
        DialogInterface.OnClickListener negativeListener = null;
        // With the document picker, the export target document already exists before the user
        // confirms. Cancelling, by button or by back, removes it if it is still empty.
        if (this.useDocumentProvider.booleanValue()) {
          cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
              deleteEmptyDocument();
            }
          };
          negativeListener = new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
              DictionaryUtility.this.deleteEmptyDocument();
            }
          };
        }
        View exportDlgView = LayoutInflater.from(this).inflate(R.layout.dlg_export, null);
        dialog = DialogFactory.create(this)
                .setView(exportDlgView)
                .setTitle(R.string.user_dic_export)
                .setPositiveButton(R.string.execute, listener)
                .setNegativeButton(R.string.cancel, negativeListener)
                .setOnCancelListener(cancelListener)
                .create();
        break;
      case 17:
        // This message is also rebuilt in onPrepareDialog, because a managed dialog is created
        // only once per id and the target file can change later.
        String s = this.dictionaryFileState.getTargetFile() + " " + getString(R.string.confirm_overwrite_post);
        dialog = DialogFactory.create(this)
                .setTitle(R.string.user_dic_dlg_title)
                .setMessage(s)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, null)
                .create();
        break;
      case 19:
        dialog = DialogFactory.create(this)
                .setTitle(R.string.user_dic_dlg_title)
                .setPositiveButton(R.string.ok, listener)
                .create();
        break;
      default:
        dialog = super.onCreateDialog(paramInt);
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    Logger.logVerbose(this, "onCreateOptionsMenu");

    // The menu is rebuilt from scratch on each call.
    paramMenu.clear();
    if (this.dictionary == null)
    {
      // In multi-window mode the activity can be paused while still visible, and onPause has
      // closed the dictionary. It is reopened so the menu still works. Otherwise no menu is shown.
      if (!isInMultiWindowMode())
        return false;
      else {
        this.dictionary = UserDictionary.open(this);
      }

    }

    paramMenu.add(0, 1, 1, R.string.add).setIcon(android.R.drawable.ic_menu_add).setEnabled(true).setShortcut('1', 'n');
    paramMenu.add(0, 6, 4, R.string.delete_all).setIcon(android.R.drawable.ic_menu_delete).setShortcut('4', 'a');
    paramMenu.add(0, 5, 5, R.string.user_dic_import).setIcon(android.R.drawable.ic_menu_set_as).setShortcut('7', 'u');
    paramMenu.add(0, 4, 6, R.string.user_dic_export).setIcon(android.R.drawable.ic_menu_save).setShortcut('8', 't');
    if (CompatUtils.isLicensed()) {
      paramMenu.add(0, 7, 7, R.string.prev_page);
      paramMenu.add(0, 8, 8, R.string.next_page);
    }
    updateMenuItems(paramMenu);
    return super.onCreateOptionsMenu(paramMenu);
  }

  @Override
  protected void onDestroy()
  {
    Logger.logDebug(this, "onDestroy " + hashCode());
    super.onDestroy();
    this.listView.setAdapter(null);
  }

  @Override
  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
  {
    // 4 is KeyEvent.KEYCODE_BACK and 112 is KEYCODE_FORWARD_DEL. Forward-delete on a selected row
    // asks to delete that word, with the page offset added.
    if (paramInt == 4) {
      finish();
      return true;
    }if (paramInt == 112) {
      int i = this.listView.getSelectedItemPosition();
      if (i > -1) {
        this.selectedIndex = i;
        if (CompatUtils.isLicensed()) {
          this.selectedIndex += this.currentPage * 5000;
        }
        return onMenuAction(3);
      }

      return false;
    }

    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    return onMenuAction(paramMenuItem.getItemId());
  }

  @Override
  protected void onPause()
  {
    Logger.logDebug(this, "onPause " + hashCode());
    // The dictionary is committed and closed whenever the screen leaves the foreground. If commit
    // throws, the dictionary is still closed. onResume opens it again.
    if (this.dictionary != null) {
      try {
        this.dictionary.commit();
      } catch (IOException localIOException) {
      }
      this.dictionary.close();
      this.dictionary = null;
    }
    super.onPause();

    if ((getApplicationContext() instanceof BaseAtok))
      ((BaseAtok)getApplicationContext()).clearReady();
  }

  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    Logger.logDebug(this, "onPrepareDialog : " + paramInt);
    super.onPrepareDialog(paramInt, paramDialog);

    // Managed dialogs are reused, so the file name and messages are written again each time the
    // dialog is shown.
    switch (paramInt) {
      case 15:
      case 16:
        // Its views exist once it is created; a host may prepare it before it is shown.
        paramDialog.create();
        TextView localTextView = (TextView)paramDialog.findViewById(R.id.FileName);
        localTextView.setText(this.dictionaryFileState.getTargetFile());
        break;
      case 17:
        String localObject = this.dictionaryFileState.getTargetFile() + " " + getString(R.string.confirm_overwrite_post);

        androidx.appcompat.app.AlertDialog localObject2 = (androidx.appcompat.app.AlertDialog)paramDialog;
        ((androidx.appcompat.app.AlertDialog)localObject2).setMessage((CharSequence)localObject);
        break;
      case 19:
        localObject2 = (androidx.appcompat.app.AlertDialog)paramDialog;
        ((androidx.appcompat.app.AlertDialog)localObject2).setMessage(this.dictionaryFileState.getErrorMessage());
        break;
      case 14:
      case 13:
      case 18:
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    Logger.logVerbose(this, "onPrepareOptionsMenu");
    super.onPrepareOptionsMenu(paramMenu);
    updateMenuItems(paramMenu);
    return true;
  }

  @Override
  protected void onResume()
  {
    Logger.logDebug(this, "onResume " + hashCode());
    super.onResume();
    // Reopens the dictionary that onPause closed, then redraws from the current page.
    if (this.dictionary == null) {
      this.dictionary = UserDictionary.open(this);
    }
    refreshDisplay(true);

    if ((getApplicationContext() instanceof BaseAtok))
      ((BaseAtok)getApplicationContext()).setReady();
  }

  @Override
  protected void onSaveInstanceState(Bundle paramBundle)
  {
    Logger.logDebug(this, "onSaveInstanceState " + hashCode());
    super.onSaveInstanceState(paramBundle);
    this.dictionaryFileState.saveState(paramBundle);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // Shows the background-sync notice at most once. The tag lookup stops a second copy when
    // onStart runs again while the fragment is still attached.
    if (config.AppBridge.isSyncAvailable(this)) {
      if (getSupportFragmentManager().findFragmentByTag("AtokDialogFragment") != null) {
        return;
      }
      String title = getString(R.string.dialog_title_sync);
      String message = getString(R.string.message_sync_executing_in_background);
      AtokDialogFragment.newInstance(title, message, false).show(getSupportFragmentManager(), "AtokDialogFragment");
    }
  }

  public void showToast(int paramInt)
  {
    Toast.makeText(this, paramInt, 0).show();
  }

  @Override
  public void onRegisterError(int paramInt)
  {
    if (paramInt != R.string.request_cooperation) {
      DialogFactory.create(this)
              .setTitle(R.string.word_reg_error_dlg)
              .setMessage(paramInt)
              .setPositiveButton(R.string.ok, null)
              .setCancelable(true)
              .show();
    } else {
      DialogFactory.create(this)
              .setTitle(R.string.request_cooperation)
              .setView(WordRegisterDialog.createCooperationView(this))
              .setPositiveButton(R.string.close, null)
              .show();
    }
  }

  /**
   * True starts Exporter without waiting for a result. False starts Importer with the import
   * options and request code 2, whose result refreshes the list.
   */
  void launchExportOrImport(boolean paramBoolean)
  {
    Intent intent = new Intent(getApplicationContext(), paramBoolean ? Exporter.class : Importer.class);
    if (paramBoolean) {
      intent.putExtra("target_uri", this.dictionaryFileState.getTargetUri().toString());
      startActivity(intent);
    } else {
      intent.putExtra("ignore_auto", this.dictionaryFileState.isIgnoreAutoWords());
      intent.putExtra("register", this.dictionaryFileState.isRegister());
      intent.putExtra("target_uri", this.dictionaryFileState.getTargetUri().toString());
      startActivityForResult(intent, 2);
    }
  }

  void refreshWordList()
  {
    refreshDisplay(false);
  }

  /**
   * The list is reloaded before the counts. updateCountDisplay may reset currentPage when paging
   * is off, which then affects the next reload.
   */
  void refreshDisplay(boolean paramBoolean)
  {
    reloadWordList(paramBoolean);
    updateCountDisplay();
  }

  @Override
  public void onRegisterSuccess()
  {
    // Commits and reopens the dictionary so the list is rebuilt from what has been stored.
    if (this.dictionary != null) {
      try {
        this.dictionary.commit();
      } catch (IOException localIOException) {
      }
      this.dictionary.close();
    }
    this.dictionary = UserDictionary.open(this);
    refreshWordList();
  }
}
