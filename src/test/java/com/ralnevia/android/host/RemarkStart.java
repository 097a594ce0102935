package com.ralnevia.android.host;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as its users do, on the phone host: the stand-ins up, the app's process, then its launcher
 * activity. Prints the screen the app shows and saves it as target/remark-start.png.
 * Run with: mvn -B -q test -Dtest=RemarkStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemarkStart {

    @BeforeClass
    public static void serversUp() throws Exception {
        // Started once for every test in the class, and stopped after them even when a test fails.
        PhoneHost.startServers();
    }

    @AfterClass
    public static void serversDown() {
        PhoneHost.stopServers();
    }

    @Test
    public void start() throws Exception {
        Activity screen = PhoneHost.front(PhoneHost.launch());
        // Relative to the working directory, which under Maven is the module directory.
        File png = new File("target/remark-start.png");
        PhoneHost.savePng(screen, png);
        System.out.println("Remark shows " + screen.getClass().getSimpleName() + ":");
        for (String text : PhoneHost.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        System.out.println("Screen saved as " + png.getAbsolutePath());
    }
}
