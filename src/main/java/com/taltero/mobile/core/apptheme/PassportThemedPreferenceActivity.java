/*
 * Framework PreferenceActivity that routes content views, menus, the toolbar and lifecycle events
 * through a lazily created AppCompatDelegate, which gives it an AppCompat action bar and
 * edge-to-edge inset handling. Each override forwards to the delegate, so the delegate sees every
 * lifecycle callback in step with the activity.
 */
package com.taltero.mobile.core.apptheme;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.justsystems.atokmobile.pv.service.R;

public class PassportThemedPreferenceActivity extends PreferenceActivity {
    private AppTheme appTheme;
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
     * Created on first use, so any method may be the first caller. No AppCompatCallback is passed.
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
     * Makes the toolbar the delegate's action bar, then installs the edge-to-edge helper on this
     * activity with the same toolbar.
     */
    public void setToolbar(Toolbar aToolbar) {
        this.getDelegate().setSupportActionBar(aToolbar);
        this.edgeToEdgeHelper.install(this,aToolbar);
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
     * installViewFactory must run before super.onCreate so that AppCompat takes over view
     * inflation. The fixed preference theme is also set before super.onCreate so that it applies
     * to the window being created.
     */
    protected void onCreate(Bundle savedInstanceState) {
        this.getDelegate().installViewFactory();
        this.getDelegate().onCreate(savedInstanceState);
        this.appTheme = AppTheme.forApplication(this);
        this.setTheme(R.style.Theme_ApplicationPreference);
        super.onCreate(savedInstanceState);
    }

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

    /**
     * Mirrors each title change into the delegate's action bar.
     */
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        this.getDelegate().setTitle(title);
    }
}
