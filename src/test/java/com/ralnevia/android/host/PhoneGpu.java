package com.ralnevia.android.host;

import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The phone host's graphics processor: a phone's device configuration names the OpenGL ES version its GPU runs,
 * 2.0 at least, while Robolectric's names none (GPUImageView refuses to start without 2.0).
 */
@Implements(ActivityManager.class)
public class PhoneGpu extends ShadowActivityManager {

    @Implementation
    @Override
    protected ConfigurationInfo getDeviceConfigurationInfo() {
        ConfigurationInfo info = super.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower,
        // so 0x20000 is 2.0. max keeps a higher version if the configuration already names one.
        info.reqGlEsVersion = Math.max(info.reqGlEsVersion, 0x20000);
        return info;
    }
}
