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
 * Lists every dictionary provider found on the device, sorted by serviceName and shown by label.
 * Each resume rebuilds the list. It keeps only the saved installed keys whose provider still
 * exists and saves that pruned list back. A tap installs the chosen dictionary. A long tap opens a
 * one-item menu that opens DictionaryDetailFragment. dictionaryKeys, dictionaryNames and the
 * adapter share one order, so a list position indexes all three through selectedIndex.
 */
public final class DictionaryListFragment extends Fragment implements DictionaryMenuDialog.MenuItemListener {

	/**
	 * Provider serviceName values, in the same order as the adapter rows.
	 */
	private List dictionaryKeys;
	private List dictionaryNames;
	/**
	 * Saved keys kept after pruning against the current providers; its size is checked against the
	 * install limit.
	 */
	private List installedKeys;
	/**
	 * Row position from the last tap or long tap; the install and menu actions read it.
	 */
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Rejects a duplicate, or any install beyond the number of entries in
	 * DownloadDictionaryService.dictResIds. Otherwise it appends the key, saves the list, stops
	 * the download service when the save returns true, and leaves the screen.
	 */
	private void installSelected() {
		if (installedKeys.contains(
		            dictionaryKeys.get(selectedIndex))) {
			Toast.makeText(getActivity(),
			               getString(R.string.dldic_already_exist_message),
			               Toast.LENGTH_SHORT).show();
			return;
		}
		// For example, with three dictResIds entries and three keys installed, a fourth tap only
		// shows the limit message.
		if (installedKeys.size()
		    >= DownloadDictionaryService.dictResIds.length) {
			Toast.makeText(getActivity(),
			               getString(R.string.dldic_max_error_message),
			               Toast.LENGTH_SHORT).show();
			return;
		}
		installedKeys.add((String)dictionaryKeys.get(selectedIndex));
		if (DownloadDictionaryService.saveDictionaries(
		            getActivity(),
		            installedKeys)) {
			BaseAtokInputMethodService service =
			    BaseAtokInputMethodService.getInstance();
			if (service != null)
				service.stopDownloadService();
		}
		if (getActivity() instanceof BaseAtokControlPanel)
			((BaseAtokControlPanel)getActivity()).clearBackStack();
	}

	@SuppressWarnings(value = { "unchecked", "rawtypes" })
	private void populateList() {
		dictionaryKeys = new ArrayList();
		dictionaryNames = new ArrayList();
		installedKeys = new ArrayList();
		ArrayAdapter adapter =
		    new ArrayAdapter(getActivity(),
		                     android.R.layout.simple_list_item_1);
		List dictInfos = DictInfoLoader
		                 .queryDictProviders(getActivity());

		// The order follows serviceName, not the label shown, so rows may not look alphabetical.
		Collections.sort(dictInfos,
		                 new Comparator() {
			                 public int compareByName(
			                     DictionaryInfo dic1,
			                     DictionaryInfo dic2) {
				                 return dic1.serviceName.compareTo(
				                            dic2.serviceName);
			                 }

			                 @Override
			                 public int compare(Object obj1,
			                                    Object obj2) {
				                 return compareByName(
				                            (DictionaryInfo)obj1,
				                            (DictionaryInfo)obj2);
			                 }
		                 });
		for (Iterator i = dictInfos.iterator(); i.hasNext(); ) {
			DictionaryInfo info = (DictionaryInfo)i.next();
			adapter.add(info.label);
			dictionaryNames.add(info.label);
			dictionaryKeys.add(info.serviceName);
		}
		List savedKeys
		    = DownloadDictionaryService.loadInstalledDictionaries(
		          getActivity());
		// Walks the saved keys in saved order and keeps each one that matches a current provider's
		// serviceName; keys whose provider is gone are dropped.
		for (Iterator j = savedKeys
		                  .iterator(); j.hasNext(); ) {
			String key = (String)j.next();
			for (Iterator i = dictInfos.iterator(); i.hasNext(); ) {
				DictionaryInfo info = (DictionaryInfo)i.next();
				if (key.equals(info.serviceName))
					installedKeys.add(key);
			}
		}
		// When saveDictionaries returns true, the removal message is shown and the download
		// service is stopped, mirroring installSelected.
		if (DownloadDictionaryService.saveDictionaries(
		            getActivity(),
		            installedKeys)) {
			Toast.makeText(getActivity(),
			               getString(R.string.dldic_remove_message),
			               Toast.LENGTH_SHORT).show();
			BaseAtokInputMethodService service =
			    BaseAtokInputMethodService.getInstance();
			if (service != null)
				service.stopDownloadService();
		}
		// For example, two installed keys out of five providers give "label (2/5)".
		getActivity().setTitle(
		    getString(R.string.dldic_list_label)
		    + " ("
		    + installedKeys.size()
		    + "/"
		    + dictionaryNames.size()
		    + ")");
		// Looked up through the activity, so this needs the fragment's view to be attached, which
		// holds by onResume.
		ListView listView = (ListView)getActivity().findViewById(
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
	public View onCreateView(
	    LayoutInflater inflater,
	    ViewGroup container,
	    Bundle savedInstanceState) {
		View view = inflater.inflate(
		                R.layout.dldic_list, null);
		return view;
	}

	/**
	 * Dismisses an open menu dialog found by tag, so it does not outlive this list while paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Fragment fragment =
		    getActivity().getSupportFragmentManager().findFragmentByTag(
		        "DownloadDictionaryMenuDialogFragment");
		if (fragment instanceof DictionaryMenuDialog) {
			((DictionaryMenuDialog)fragment).dismiss();
		}
	}

	/**
	 * Builds a one-item menu, id 1 for details. The tag lookup prevents a second dialog from
	 * stacking over an open one.
	 */
	public void showMenu() {
		ArrayList labels = new ArrayList();
		ArrayList ids = new ArrayList();
		String name = (String)dictionaryNames.get(selectedIndex);
		ids.add(Integer.valueOf(1));
		labels.add(getString(R.string.dldic_settings_menu_details));
		if (getActivity().getSupportFragmentManager().findFragmentByTag(
		            "DownloadDictionaryMenuDialogFragment")
		    == null)
			DictionaryMenuDialog.newInstance(
			    this,
			    name,
			    labels,
			    ids).show(
			    getActivity().getSupportFragmentManager(),
			    "DownloadDictionaryMenuDialogFragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt on every resume, so installs, removals and provider changes show up
		// when returning to this screen.
		populateList();
	}

	@Override
	public void onMenuItemSelected(int id) {
		// Id 1 is the only menu id added in showMenu; it opens the details page for the selected
		// provider's key.
		if (id == 1) {
			String key = (String)dictionaryKeys.get(selectedIndex);
			if (getActivity() instanceof BaseAtokControlPanel)
				((BaseAtokControlPanel)getActivity()).showFragment(
				    DictionaryDetailFragment.newInstance(
				        key), "DownloadDictionaryDetails");
		}
	}
}
