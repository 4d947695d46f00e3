/*
 * Expandable list activity that gets AppCompat features by routing each content, menu and
 * lifecycle call through a lazily created AppCompatDelegate. setToolbar adds an action bar plus
 * edge-to-edge inset handling. The activity's theme is the application theme's list style.
 */
package com.taltero.mobile.core.apptheme;

import android.app.ExpandableListActivity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;

abstract public class ThemedExpandableListActivity extends ExpandableListActivity {
    private AppCompatDelegate delegate;
    private EdgeToEdgeActivity.EdgeToEdgeInsetsHelper edgeToEdgeHelper = new EdgeToEdgeActivity.EdgeToEdgeInsetsHelper();
    public void setContentView(int layoutResId) {
        this.getDelegate().setContentView(layoutResId);
    }
    public void setContentView(View view) {
        this.getDelegate().setContentView(view);
    }
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().setContentView(view, params);
    }
    /**
     * Built on the first call and reused for the activity's lifetime. No AppCompatCallback is
     * passed.
     */
    private AppCompatDelegate getDelegate() {
        if(this.delegate == null) {
            this.delegate = AppCompatDelegate.create(this, null);
        }
        return this.delegate;
    }
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().addContentView(view, params);
    }
    /**
     * Sets the toolbar as the delegate's action bar, then installs the edge-to-edge helper with
     * it.
     */
    public void setToolbar(Toolbar aToolbar) {
        this.getDelegate().setSupportActionBar(aToolbar);
        edgeToEdgeHelper.install(this,aToolbar);
    }
    public MenuInflater getMenuInflater() {
        return this.getDelegate().getMenuInflater();
    }

    public void invalidateOptionsMenu() {
        this.getDelegate().invalidateOptionsMenu();
    }
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.getDelegate().onConfigurationChanged(newConfig);
    }
    /**
     * setTheme runs first so the list style is in place before the delegate and the framework
     * create the window, and installViewFactory must also come before super.onCreate. The list
     * style is Theme_Listed for CHARCOAL and the main style otherwise.
     */
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppTheme.forApplication(this).getListThemeRes());
        this.getDelegate().installViewFactory();
        this.getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }
    /**
     * Here and in the methods below, the delegate callback follows the framework one.
     */
    protected void onDestroy() {
        super.onDestroy();
        this.getDelegate().onDestroy();
    }
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.getDelegate().onPostCreate(savedInstanceState);
    }
    protected void onPostResume() {
        super.onPostResume();
        this.getDelegate().onPostResume();
    }
    protected void onStop() {
        super.onStop();
        this.getDelegate().onStop();
    }
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        this.getDelegate().setTitle(title);
    }
}
