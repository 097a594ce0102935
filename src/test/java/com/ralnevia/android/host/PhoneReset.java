package com.ralnevia.android.host;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test installs the app anew on the phone host: the app's services that ran in the test before are gone, the
 * phone's shared storage is empty, and the cameras and GL threads of the test before have stopped. Robolectric runs
 * the resetters of its own shadows only, so this plugin (named in META-INF/services) runs the host's as each test
 * sets up. A new install is a new process: the app's process-wide helpers (its databases and preferences), which
 * outlive a test in Robolectric's class loader, are not made yet.
 */
public class PhoneReset implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        // The host's own resetters run here because Robolectric resets only its shadows.
        PhoneServices.reset();
        PhoneStorage.reset();
        PhoneCamera.reset();
        PhoneGlSurface.reset();
        // Nulled, so each helper is made anew on its first use, as in a fresh process. A class
        // that cannot be found fails the setup with IllegalStateException.
        newProcess("com.ralnevia.android.RemarkContentProvider", "dbHelper");
        newProcess("com.ralnevia.android.RemarkContentProvider$RemarkDatabaseHelper", "sDefaultInstance", "sUserInstance");
        newProcess("com.ralnevia.android.message.MessageContentProvider", "dbHelper");
        newProcess("com.ralnevia.android.message.MessageContentProvider$MessageDatabaseHelper", "sDefaultInstance", "sUserInstance");
        newProcess("com.ralnevia.android.util.RemarkPreferences", "instance");
    }

    private static void newProcess(String className, String... fields) {
        try {
            // Loaded without being initialized, so clearing a field never runs the class's static
            // initializers.
            Class<?> type = Class.forName(className, false, PhoneReset.class.getClassLoader());
            for (String field : fields) ReflectionHelpers.setStaticField(type, field, null);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
