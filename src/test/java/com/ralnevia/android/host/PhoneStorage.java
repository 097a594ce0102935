package com.ralnevia.android.host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The phone's shared storage: one external storage root, the same for the phone's life, with the public
 * directories (Pictures, DCIM...) under it, as on a phone. Robolectric makes a new root for each test and puts the
 * public directories apart from it, so that a path kept from one (by the app or by its media provider) missed the
 * other. Each test starts with the storage empty.
 */
@Implements(Environment.class)
public class PhoneStorage extends ShadowEnvironment {
    /**
     * Made on first use and kept for the phone's life. A reset empties it but keeps the directory,
     * so kept paths stay valid.
     */
    private static File root;

    @Implementation
    protected static File getExternalStorageDirectory() {
        try {
            if (root == null) root = Files.createTempDirectory("phone-storage").toFile();
            return root;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        // A null type gives the root itself.
        File dir = type == null ? getExternalStorageDirectory() : new File(getExternalStorageDirectory(), type);
        // Made on each call, so the app can write there at once; it is left as is when it exists.
        dir.mkdirs();
        return dir;
    }

    @Resetter
    public static void reset() {
        // Nothing to empty before any test has asked for storage.
        if (root == null) return;
        // Children sort after their parents, so the reverse order deletes e.g. root/Pictures/a.jpg
        // before root/Pictures, while it is empty. The root itself stays.
        try (Stream<java.nio.file.Path> files = Files.walk(root.toPath())) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(root.toPath())).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
