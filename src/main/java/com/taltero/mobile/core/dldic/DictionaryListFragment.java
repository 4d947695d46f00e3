package com.taltero.mobile.core.dldic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.taltero.mobile.core.service.BaseAtokControlPanel;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Lists dictionaries offered by providers. A tap installs one; a long press opens a menu with a
 * details entry.
 */
public final class DictionaryListFragment extends Fragment implements DictionaryMenuDialog.MenuItemListener {

	private List dictionaryKeys;
	private List dictionaryNames;
	private List installedKeys;
	private int selectedIndex;

	public DictionaryListFragment() {
		super();
	}

	public static DictionaryListFragment newInstance() {
		DictionaryListFragment fragment =
		    new DictionaryListFragment();
		return fragment;
	}

	@Override
	public void o0(Bundle savedInstanceState) {
		super.o0(savedInstanceState);
	}

	/**
	 * Refuses a key that is already installed, and stops at one slot per entry of
	 * DownloadDictionaryService.dictResIds. For example, with 3 entries a fourth install is
	 * refused.
	 */
	private void installSelected() {
		if (installedKeys.contains(
		            dictionaryKeys.get(selectedIndex))) {
			Toast.makeText(q(),
			               S(R.string.dldic_already_exist_message),
			               Toast.LENGTH_SHORT).show();
			return;
		}
		if (installedKeys.size()
		    >= DownloadDictionaryService.dictResIds.length) {
			Toast.makeText(q(),
			               S(R.string.dldic_max_error_message),
			               Toast.LENGTH_SHORT).show();
			return;
		}
		// The key is added in memory before saving. The download service is stopped only when
		// saveDictionaries returns true.
		installedKeys.add((String)dictionaryKeys.get(selectedIndex));
		if (DownloadDictionaryService.saveDictionaries(
		            q(),
		            installedKeys)) {
			BaseAtokInputMethodService service =
			    BaseAtokInputMethodService.getInstance();
			if (service != null)
				service.stopDownloadService();
		}
		if (q() instanceof BaseAtokControlPanel)
			((BaseAtokControlPanel)q()).clearBackStack();
	}

	/**
	 * All three lists are rebuilt from scratch on every call.
	 */
	@SuppressWarnings(value = { "unchecked", "rawtypes" })
	private void populateList() {
		dictionaryKeys = new ArrayList();
		dictionaryNames = new ArrayList();
		installedKeys = new ArrayList();
		ArrayAdapter adapter =
		    new ArrayAdapter(q(),
		                     android.R.layout.simple_list_item_1);
		List dictInfos = DictInfoLoader
		                 .queryDictProviders(q());

		// Sorting by key happens before the adapter and both lists are filled. That way a row
		// position, and so selectedIndex, indexes dictionaryKeys and dictionaryNames alike.
		Collections.sort(dictInfos,
		                 new Comparator() {
			                 public int compareByName(
			                     DictInfo dic1,
			                     DictInfo dic2) {
				                 return dic1.key.compareTo(
				                            dic2.key);
			                 }

			                 @Override
			                 public int compare(Object obj1,
			                                    Object obj2) {
				                 return compareByName(
				                            (DictInfo)obj1,
				                            (DictInfo)obj2);
			                 }
		                 });
		for (Iterator i = dictInfos.iterator(); i.hasNext(); ) {
			DictInfo info = (DictInfo)i.next();
			adapter.add(info.displayName);
			dictionaryNames.add(info.displayName);
			dictionaryKeys.add(info.key);
		}
		// A saved key is kept only if a provider still offers it, so keys whose provider is gone
		// drop out of installedKeys.
		List savedKeys
		    = DownloadDictionaryService.loadInstalledDictionaries(
		          q());
		for (Iterator j = savedKeys
		                  .iterator(); j.hasNext(); ) {
			String key = (String)j.next();
			for (Iterator i = dictInfos.iterator(); i.hasNext(); ) {
				DictInfo info = (DictInfo)i.next();
				if (key.equals(info.key))
					installedKeys.add(key);
			}
		}
		// The filtered list is written back. A true result shows the removal toast and stops the
		// download service.
		if (DownloadDictionaryService.saveDictionaries(
		            q(),
		            installedKeys)) {
			Toast.makeText(q(),
			               S(R.string.dldic_remove_message),
			               Toast.LENGTH_SHORT).show();
			BaseAtokInputMethodService service =
			    BaseAtokInputMethodService.getInstance();
			if (service != null)
				service.stopDownloadService();
		}
		// The title shows the installed count over the offered count, e.g. "(2/5)".
		q().setTitle(
		    S(R.string.dldic_list_label)
		    + " ("
		    + installedKeys.size()
		    + "/"
		    + dictionaryNames.size()
		    + ")");
		ListView listView = (ListView)q().findViewById(
		                        android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(
		    new AdapterView.OnItemClickListener() {

			    public void onItemClick(
			        AdapterView adapter,
			        View view,
			        int pos,
			        long id) {
				    selectedIndex = pos;
				    installSelected();
			    }
		    });
		listView.setOnItemLongClickListener(
		    new AdapterView.OnItemLongClickListener() {

			    public boolean onItemLongClick(
			        AdapterView parent,
			        View view,
			        int pos,
			        long id) {
				    selectedIndex = pos;
				    showMenu();
				    return true;
			    }
		    });
	}

	@Override
	public View s0(
	    LayoutInflater inflater,
	    ViewGroup container,
	    Bundle savedInstanceState) {
		View view = inflater.inflate(
		                R.layout.dldic_list, null);
		return view;
	}

	@Override
	public void E0() {
		super.E0();
		Fragment fragment =
		    q().Q().e(
		        "DownloadDictionaryMenuDialogFragment");
		if (fragment instanceof DictionaryMenuDialog) {
			((DictionaryMenuDialog)fragment).refresh();
		}
	}

	public void showMenu() {
		ArrayList labels = new ArrayList();
		ArrayList ids = new ArrayList();
		String name = (String)dictionaryNames.get(selectedIndex);
		// Id 1 is the details item; onMenuItemSelected checks for the same value.
		ids.add(Integer.valueOf(1));
		labels.add(S(R.string.dldic_settings_menu_details));
		// The tag lookup keeps a repeated long press from opening a second menu dialog.
		if (q().Q().e(
		            "DownloadDictionaryMenuDialogFragment")
		    == null)
			DictionaryMenuDialog.newInstance(
			    this,
			    name,
			    labels,
			    ids).N1(
			    q().Q(),
			    "DownloadDictionaryMenuDialogFragment");
	}

	@Override
	public void J0() {
		super.J0();
		populateList();
	}

	@Override
	public void onMenuItemSelected(int id) {
		// The detail page is opened with the dictionary key, not its display name.
		if (id == 1) {
			String key = (String)dictionaryKeys.get(selectedIndex);
			if (q() instanceof BaseAtokControlPanel)
				((BaseAtokControlPanel)q()).showFragment(
				    DictionaryDetailFragment.newInstance(
				        key), "DownloadDictionaryDetails");
		}
	}
}
