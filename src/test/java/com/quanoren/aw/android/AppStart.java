/*
 * Launches the app through AppRunner, saves a screenshot of the first screen reached to
 * target/screen.png, and prints that screen's class name, the file's absolute path and the text
 * the screen shows. It asserts nothing, so it only fails if launching or saving throws.
 */
package com.quanoren.aw.android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start: runs the app from its launcher, saves the screen reached as
 * target/screen.png and prints its visible text. Not a test; run it with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity screen = AppRunner.launch();
        // A relative path, so the PNG lands under whatever directory the build runs from.
        File png = new File("target/screen.png");
        AppRunner.screenshot(screen, png);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + ", saved as " + png.getAbsolutePath());
        System.out.println(AppRunner.visibleText(screen));
    }
}
