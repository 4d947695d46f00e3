/*
 * Supplies the pages of a ViewPager, one ListView per category tab, each listing the entries that
 * the shared MyColleInit source loads for MycolleUtility.tabCategories at that position. Created
 * list views are kept in a weak map keyed by position, so instantiateItem can reuse them and
 * refreshPage can reload an existing page in place. Pages that were never created are skipped on
 * refresh. The utility object handles item clicks, long clicks and context menus for every page.
 */
package com.taltero.mobile.core.mycolle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.taltero.mobile.core.common.Logger;
import com.justsystems.atokmobile.pv.service.R;

import java.util.ArrayList;
import java.util.WeakHashMap;

final class MycollePagerAdapter extends PagerAdapter {
    private MycolleUtility utility;
    private final int pageCount;

    /**
     * Weak map from an Integer position to its ListView; destroyItem does not remove entries, so a
     * detached page can still be reused or refreshed while it is held.
     */
    WeakHashMap pageViews;
    private MyColleInit dataSource;

    /**
     * count must not exceed the length of tabCategories, because positions index that array.
     */
    public MycollePagerAdapter(MycolleUtility mycolleUtility, int count) {
        this.utility = mycolleUtility;
        pageCount = count;
        this.dataSource = MyColleInit.getInstance();
        pageViews = new WeakHashMap(count);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        Context context = container.getContext();
        // Loads the page's entries again on each call, then copies them into a new list backing a
        // new adapter.
        MyColleInit.CollectionCacheEntry mycolleList = this.dataSource.load(MycolleUtility.tabCategories[position], this.utility);
        ArrayList mycolleStrings = new ArrayList();
        for (int i = 0; i < mycolleList.size(); i++) {
            mycolleStrings.add(mycolleList.get(i));
        }
        ArrayAdapter adapter = new ArrayAdapter(context, R.layout.mycolle_item, R.id.Text, mycolleStrings);
        // Reuses the ListView kept for this position, or inflates one and records it.
        ListView listView = (ListView) this.pageViews.get(Integer.valueOf(position));
        if (listView == null) {
            listView = (ListView) LayoutInflater.from(context).inflate(R.layout.util_list, null);
            this.pageViews.put(Integer.valueOf(position), listView);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this.utility);
        listView.setOnItemLongClickListener(this.utility);
        listView.setOnCreateContextMenuListener(this.utility);
        ((ViewPager) container).addView(listView, 0);
        // The ListView itself is the page key, so isViewFromObject compares by identity.
        return listView;
    }

    @Override
    public boolean isViewFromObject(View paramView, Object paramObject) {
        // Logs both classes at warning level on every call.
        Logger.logWarning("view class:" + paramView.getClass().toString());
        Logger.logWarning("object class:" + paramObject.getClass().toString());
        return paramView == paramObject;
    }

    void refreshAllPages() {
        for (int position = 0; position < this.pageCount; position++) {
            refreshPage(position);
        }
    }

    /**
     * Does nothing for a position whose ListView was never created or is no longer in the map;
     * otherwise clears its adapter and refills it from the data source.
     */
    void refreshPage(int position) {
        ListView listView = (ListView) this.pageViews.get(Integer.valueOf(position));
        if (listView != null) {
            ArrayAdapter adapter = (ArrayAdapter) listView.getAdapter();
            adapter.clear();
            MyColleInit.CollectionCacheEntry mycolleList = this.dataSource.load(MycolleUtility.tabCategories[position], this.utility);
            for (int i = 0; i < mycolleList.size(); i++) {
                adapter.add(mycolleList.get(i));
            }
            adapter.notifyDataSetChanged();
        }
    }
}
