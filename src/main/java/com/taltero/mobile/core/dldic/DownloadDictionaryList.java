/*
 * Lists downloadable dictionaries sorted by id and keeps the dictionaries in use in step with
 * DownloadDictionaryService. Each onResume rebuilds names, ids and installedIds, so list positions
 * match indices in names and ids. A tap adds the dictionary through addDictionary. A long press
 * opens a one-item menu, and its choice returns through onMenuItemSelected to open
 * DownloadDictionaryDetails.
 */
package com.taltero.mobile.core.dldic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.taltero.mobile.core.service.BaseAtokControlPanel;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 辞書ダウンロード画面を表すクラス。
 * 画面には辞書一覧が存在し、辞書をクリックすると利用する辞書に追加し、長押しするとメニューを表示する。
 */
public final class DownloadDictionaryList extends Fragment implements DownloadDictionaryMenuDialogFragment.MenuSelectionListener {
    /**
     * names and ids are parallel lists in the sorted order shown in the ListView: index i of both
     * describes row i.
     */
    private List<String> names;
    private List<String> ids;
    /**
     * Ids that are both stored targets and present in the current catalog.
     */
    private List<String> installedIds;
    /**
     * Row index of the last tap or long press, read later by addDictionary and by the menu
     * callback.
     */
    private int selectedIndex;

    /**
     * インスタンスを生成する。
     * @return {@link DownloadDictionaryList}
     */
    public static DownloadDictionaryList newInstance() {
        DownloadDictionaryList instance = new DownloadDictionaryList();
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dldic_list, null);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any open menu dialog is dismissed on pause, and onResume then rebuilds the lists its
        // choice would index into.
        Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("DownloadDictionaryMenuDialogFragment");
        if (f instanceof DownloadDictionaryMenuDialogFragment) {
            ((DownloadDictionaryMenuDialogFragment) f).dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume, which also drops stored targets that are no longer in the
        // catalog.
        reloadList();
    }

    private void reloadList() {
        names = new ArrayList<String>();
        ids = new ArrayList<String>();
        installedIds = new ArrayList<String>();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        
        // 辞書の一覧を取得
        List<DictionaryInfo> catalogs = DictionaryDownloader.getDictionaryInfos(getActivity());
        
        // 一覧をID順にソート
        Collections.sort(catalogs, new Comparator<DictionaryInfo>() {
            public int compare(DictionaryInfo arg0, DictionaryInfo arg1) {
                return arg0.id.compareTo(arg1.id);
            }
        });
        
        // Adapter rows, names and ids are filled in the same sorted order, which is what lets one
        // row position index both lists.
        for (DictionaryInfo catalog : catalogs) {
            adapter.add(catalog.name);
            names.add(catalog.name);
            ids.add(catalog.id);
        }
        
        // 既存辞書のチェック
        for (String target : DownloadDictionaryService.getTargets(getActivity())) {
            // A stored target is kept only if a catalog entry has the same id. Targets missing
            // from the catalog are left out of the list passed to updateTargets below.
            for (DictionaryInfo catalog : catalogs) {
                if (target.equals(catalog.id)) {
                    installedIds.add(target);
                }                
            }
        }
        
        // When updateTargets returns true, the remove message is shown and the running input
        // method service, if there is one, reloads its dictionaries.
        if (DownloadDictionaryService.updateTargets(getActivity(), installedIds)) {
            Toast.makeText(getActivity(), getString(R.string.dldic_remove_message), Toast.LENGTH_SHORT).show();
            BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            if (service != null) {
                service.reloadDictionaries();
            }
        }
        
        // For example, 2 dictionaries in use out of 5 listed gives a title ending in " (2/5)".
        getActivity().setTitle(getString(R.string.dldic_list_label) + " (" + installedIds.size() + "/" + names.size() + ")");
        
        ListView listView = (ListView) getActivity().findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedIndex = position;
                addDictionary();
            }
        });
        
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                selectedIndex = position;
                showMenu();
                return true;
            }
        });
    }

    /**
     * Builds a menu with a single item, id 1 for details, titled with the selected name. The tag
     * check stops a second dialog from opening on top of an open one.
     */
    public void showMenu() {
        ArrayList<String> labels = new ArrayList<String>();
        ArrayList<Integer> itemIds = new ArrayList<Integer>();
        
        String title = names.get(selectedIndex);
        
        itemIds.add(1);
        labels.add(getString(R.string.dldic_settings_menu_details));
        
        if (getActivity().getSupportFragmentManager().findFragmentByTag("DownloadDictionaryMenuDialogFragment") == null) {
            DownloadDictionaryMenuDialogFragment dialog = DownloadDictionaryMenuDialogFragment.newInstance(this, title, labels, itemIds);
            dialog.show(getActivity().getSupportFragmentManager(), "DownloadDictionaryMenuDialogFragment");
        }
    }
    
    @Override
    public void onMenuItemSelected(int menuId) {
        switch (menuId) {
        // Id 1 is the details item added in showMenu, and the selected row's id becomes the
        // argument of the details screen.
        case 1:
            String id = ids.get(selectedIndex);
            if (getActivity() instanceof BaseAtokControlPanel) {
                ((BaseAtokControlPanel) getActivity()).showFragment(DownloadDictionaryDetails.newInstance(id), "DownloadDictionaryDetails");
            }
            break;
        }
    }

    /**
     * Rejects, each with a toast, a dictionary already in use or any addition once installedIds
     * holds as many entries as targetSlots. Otherwise it adds the id, stores the targets, reloads
     * the service's dictionaries when updateTargets returns true, and goes back.
     */
    private void addDictionary() {
        if (installedIds.contains(ids.get(selectedIndex))) {
            Toast.makeText(getActivity(), getString(R.string.dldic_already_exist_message), Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (installedIds.size() >= DownloadDictionaryService.targetSlots.length) {
            Toast.makeText(getActivity(), getString(R.string.dldic_max_error_message), Toast.LENGTH_SHORT).show();
            return;
        }
        
        installedIds.add(ids.get(selectedIndex));
        
        if (DownloadDictionaryService.updateTargets(getActivity(), installedIds)) {
            BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            if (service != null) {
                service.reloadDictionaries();
            }
        }
        
        if (getActivity() instanceof BaseAtokControlPanel) {
            ((BaseAtokControlPanel) getActivity()).goBack();
        }
    }

}
