package com.ralnevia.android.host;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each test installs the app anew on the phone host: the app's services that ran in the test before are gone, the
 * phone's shared storage is empty, and the cameras and GL threads of the test before have stopped. Robolectric runs
 * the resetters of its own shadows only, so this plugin (named in META-INF/services) runs the host's as each test
 * sets up.
 */
public class PhoneReset implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        PhoneServices.reset();
        PhoneStorage.reset();
        PhoneCamera.reset();
        PhoneGlSurface.reset();
    }
}
