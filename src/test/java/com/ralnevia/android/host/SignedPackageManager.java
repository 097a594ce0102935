package com.ralnevia.android.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The phone host's package manager: an installed app is signed on a phone, while Robolectric parses the app
 * without its certificates. This gives each package the host's stand-in signature when signatures are asked for.
 * It also resolves the settings authority to the host's provider of the phone's default sounds ({@link PhoneSounds}).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SignedPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        // Only when signatures were asked for and Robolectric gave none. The bytes come from the
        // package name, so each package gets its own signature, the same on every run.
        if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null) {
            info.signatures = new Signature[]{new Signature(("robolectric:" + packageName).getBytes())};
        }
        return info;
    }

    @Implementation
    @Override
    protected ProviderInfo resolveContentProvider(String name, int flags) {
        ProviderInfo info = super.resolveContentProvider(name, flags);
        // Robolectric's own answer wins; only an unresolved "settings" authority goes to
        // PhoneSounds.
        if (info != null || !"settings".equals(name)) return info;
        info = new ProviderInfo();
        info.authority = name;
        // Owned by the platform package, and exported so the app may open it.
        info.packageName = "android";
        info.name = PhoneSounds.class.getName();
        info.exported = true;
        return info;
    }
}
