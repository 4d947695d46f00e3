/*
 * Lists the installed downloadable dictionaries in order and lets the user delete, reorder or
 * inspect them, or open a store page to find more. reloadList is the one place that rebuilds
 * state: it filters the installed ids down to those with a known provider label, saves that order,
 * updates the title and empty text, and rebinds the activity's list. A long press records
 * selectedIndex and opens DictionaryMenuDialog, whose callback onMenuItemSelected edits
 * dictionaryIds at that index, saves, and reloads. dictionaryLabels and dictionaryIds are parallel
 * lists with matching positions.
 */
package com.taltero.mobile.core.dldic;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.service.BaseAtokControlPanel;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

import java.util.ArrayList;
import java.util.List;

public final class DownloadDictionaryFragment extends Fragment implements View.OnClickListener, DictionaryMenuDialog.MenuItemListener {
	/**
	 * Picked once, when the class loads, from CompatUtils.isNightMode(); later changes to that
	 * setting do not alter it.
	 */
	public static final String storeUrl = CompatUtils.isNightMode() ? "amzn://apps/android?s=com.example.imeapp" : "market://search?q=com.example.imeapp.dldic";
	
	private List dictionaryLabels;
	private List dictionaryIds;
	private Button addButton;
	private Button searchButton;
	/**
	 * Position of the long-pressed row, shared between showItemMenu and the later menu callback;
	 * it indexes both parallel lists.
	 */
	private int selectedIndex;
	private TextView emptyView;

	/**
	 * Gates both the visibility of the search button and the store launch in onClick.
	 */
	private boolean isStoreAvailable() {
		return !CompatUtils.isDemoMode() && !CompatUtils.isTrialExpired() && !CompatUtils.isStoreRestricted();
	}
	
	public static DownloadDictionaryFragment newInstance() {
		DownloadDictionaryFragment fragment = new DownloadDictionaryFragment();
		return fragment;
	}
	
	/**
	 * Needs emptyView from onCreateView and an activity layout holding android.R.id.list, which is
	 * why it runs from onResume rather than earlier.
	 */
	private void reloadList() {
		dictionaryIds = new ArrayList();
		dictionaryLabels = new ArrayList();
		ArrayAdapter dictionaryLabelsAdapter = new ArrayAdapter(getActivity(),
	        android.R.layout.simple_list_item_1);
		List dictInfoList = DictInfoLoader.queryDictProviders(getActivity());
	    // Each installed id is matched against the provider list by service name; ids with no
	    // match, or whose label is empty, are left out of both lists and so are dropped by the
	    // save below.
	    for (String id : (List<String>) DownloadDictionaryService.loadInstalledDictionaries(getActivity())) {
	    	String label = "";
		    for (DictionaryInfo di : (List<DictionaryInfo>) dictInfoList) {
		    	if (id.equals(di.serviceName)) {
		    		label = di.label;
		    		break;
		    	}
		    }
		    if (!"".equals(label)) {
		    	dictionaryLabelsAdapter.add(label);
		    	dictionaryLabels.add(label);
		    	dictionaryIds.add(id);
		    }
	    }
	    
	    if (dictionaryLabels.size() == 0) {
	    	emptyView.setVisibility(View.VISIBLE);
	    }
	    else {
	    	emptyView.setVisibility(View.GONE);
	    }
	    
    	// Save dictionary list
    	if(DownloadDictionaryService.saveDictionaries(getActivity(), dictionaryIds))
    	{
            // show popup in[Remove condition]
	    	Toast.makeText(getActivity(), getString(R.string.dldic_remove_message), Toast.LENGTH_SHORT).show();

	    	//Stop the download service
	    	BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
			if(service != null)
			{
			    service.stopDownloadService();
			}
    	}
    	
	    // Title shows installed count over the total number of known dictionaries, for example
	    // "(2/5)" with two listed and five entries in dictResIds.
	    getActivity().setTitle(getString(R.string.dldic_settings_label) + " (" + dictionaryLabels.size() + "/" + DownloadDictionaryService.dictResIds.length + ")");
        ListView listView = (ListView) getActivity().findViewById(android.R.id.list);
        listView.setAdapter(dictionaryLabelsAdapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View view,
					int position, long id) {
				// Kept before the menu opens because the dialog callback carries only the menu id,
				// not the row.
				selectedIndex = position;
				showItemMenu();
				return true;
			}
		});
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Dismisses any open item menu on pause so that no menu stays up for a row that may no
    	// longer match the list rebuilt in onResume.
    	Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("DownloadDictionaryMenuDialogFragment");
    	if (fragment instanceof DictionaryMenuDialog) {
    		((DictionaryMenuDialog)fragment).dismiss();
    	}
    }
    
    public void showItemMenu() {
    	ArrayList labels = new ArrayList();
    	ArrayList itemIds = new ArrayList();
    	// Up is left out for the first row and Down for the last, so a single-entry list offers
    	// only Delete and Details.
    	String title = (String) dictionaryLabels.get(selectedIndex);
    	itemIds.add(Integer.valueOf(CONTEXT_MENU_DELETE));
    	labels.add(getString(R.string.dldic_settings_menu_delete));
    	if (selectedIndex != 0) {
        	itemIds.add(Integer.valueOf(CONTEXT_MENU_UP));
        	labels.add(getString(R.string.dldic_settings_menu_up));
    	}
    	if (selectedIndex != dictionaryLabels.size() - 1) {
        	itemIds.add(Integer.valueOf(CONTEXT_MENU_DOWN));
        	labels.add(getString(R.string.dldic_settings_menu_down));
    	}
    	itemIds.add(Integer.valueOf(CONTEXT_MENU_DETAILS));
    	labels.add(getString(R.string.dldic_settings_menu_details));
    	// The tag lookup prevents a second menu from stacking when long presses come in quickly.
    	if (getActivity().getSupportFragmentManager().findFragmentByTag("DownloadDictionaryMenuDialogFragment") == null) {
    		DictionaryMenuDialog.newInstance(this, title, labels, itemIds).show(getActivity().getSupportFragmentManager(), "DownloadDictionaryMenuDialogFragment");
    	}
    }

    private static final int CONTEXT_MENU_DELETE = 1;
    private static final int CONTEXT_MENU_UP = 2;
    private static final int CONTEXT_MENU_DOWN = 3;
	private static final int CONTEXT_MENU_DETAILS = 4;
	
	@Override
	public void onResume() {
		super.onResume();
		reloadList();
	}
	
	@Override
	public void onMenuItemSelected(int id) {
    	// Read before any edit, so it is the selected id both for moves and for the details
    	// screen.
    	String removeId = (String)dictionaryIds.get(selectedIndex);
    	switch(id) {
    		case CONTEXT_MENU_DELETE:
    			dictionaryIds.remove(selectedIndex);
    			break;
    		case CONTEXT_MENU_UP:
    			// Moving up: with [a, b, c] and selectedIndex 2, removing gives [a, b], and
    			// inserting at 1 gives [a, c, b].
    			dictionaryIds.remove(selectedIndex);
    			dictionaryIds.add(selectedIndex - 1, removeId);
    			break;
    		case CONTEXT_MENU_DOWN:
    			// Moving down inserts first, so the original index stays valid for the removal:
    			// with [a, b, c] and selectedIndex 0, adding at 2 gives [a, b, a, c], and removing
    			// index 0 gives [b, a, c].
    			dictionaryIds.add(selectedIndex + 2, removeId);
    			dictionaryIds.remove(selectedIndex);
    			break;
    		case CONTEXT_MENU_DETAILS:
    	    	// If the activity is not a control panel, control falls through to default, which
    	    	// only reloads.
    	    	if (getActivity() instanceof BaseAtokControlPanel) {
    	    		((BaseAtokControlPanel) getActivity()).showFragment(DictionaryDetailFragment.newInstance(removeId), "DownloadDictionaryDetails");
    	    		reloadList();
    	    		return;
    	    	}
    		default:
    	    	reloadList();
    			return;
    	}
    	// Delete and both moves reach this point; the edited order is saved, and a true result
    	// stops the download service as in reloadList.
    	if(DownloadDictionaryService.saveDictionaries(getActivity(), dictionaryIds))
    	{
            BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
    		if(service != null)
    		{
    		    service.stopDownloadService();
    		}
    	}
    	reloadList();
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    
	@Override
	public void onClick(View v) {
		if (v == addButton) {
	    	if (getActivity() instanceof BaseAtokControlPanel) {
	    		((BaseAtokControlPanel) getActivity()).showFragment(DictionaryListFragment.newInstance(), "DownloadDictionaryList");
	    	}
		}
		else if (v == searchButton) {
			if (isStoreAvailable()) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
				// Flags start the store as a new task, because the intent may leave this app.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), getString(R.string.dldic_not_exist_market_message), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the fragment manager attaches the returned view.
		View rootView = inflater.inflate(R.layout.dldic_settings, null);
		emptyView = (TextView)rootView.findViewById(R.id.text);
		// The empty message is formatted with the total number of known dictionaries.
		emptyView.setText(getString(R.string.dldic_settings_message, DownloadDictionaryService.dictResIds.length));
		addButton = (Button)rootView.findViewById(R.id.add);
		addButton.setOnClickListener(this);
		searchButton = (Button)rootView.findViewById(R.id.search);
		if (!isStoreAvailable()) {
			searchButton.setVisibility(View.GONE);
		}
		else {
			// Keeps the button text in the case it was written in when
			// CompatUtils.isCandidateWindowEnabled() is true.
			if (CompatUtils.isCandidateWindowEnabled()) {
				searchButton.setAllCaps(false);
			}
			searchButton.setOnClickListener(this);
		}
		return rootView;
	}
}
