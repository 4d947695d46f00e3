package com.example.imeapp.dldic.sample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

import com.taltero.mobile.core.dldic.IDicProvider;

import org.robolectric.Robolectric;

/**
 * Stand-in for installing the download-dictionary provider app (SampleDicProviderService) on the
 * Robolectric device: its package and service go into the package manager with the IDicProvider
 * action, and binding the service hands out its binder, as Android does for an installed app.
 */
public final class SampleDicProviderApp {
    public static final String LABEL = "Sample dictionary";
    public static final int VERSION_CODE = 3;

    private SampleDicProviderApp() {
    }

    /** Installs the provider app and returns its service's name (the dictionary's key). */
    public static String install(Application app) {
        String service = SampleDicProviderService.class.getName();
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = SampleDicProviderService.PACKAGE;
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.packageName = SampleDicProviderService.PACKAGE;
        serviceInfo.name = service;
        serviceInfo.nonLocalizedLabel = LABEL;
        serviceInfo.exported = true;
        serviceInfo.applicationInfo = appInfo;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = SampleDicProviderService.PACKAGE;
        packageInfo.versionCode = VERSION_CODE;
        packageInfo.applicationInfo = appInfo;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        shadowOf(app.getPackageManager()).addOrUpdateService(serviceInfo);

        ComponentName component = new ComponentName(SampleDicProviderService.PACKAGE, service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component,
                new IntentFilter(IDicProvider.class.getName()));
        Intent bind = new Intent(IDicProvider.class.getName()).setComponent(component);
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                Robolectric.buildService(SampleDicProviderService.class, bind).create().get().onBind(bind));
        return service;
    }
}
