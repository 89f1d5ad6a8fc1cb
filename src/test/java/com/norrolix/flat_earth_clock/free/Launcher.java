/*
 * Renders the running app once as an image for inspection; it asserts nothing and only writes the
 * PNG and prints where it went and how large the clock view came out.
 */
package com.norrolix.flat_earth_clock.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, doing the system's part: MainActivity goes through
 * create, start and resume, and its window is drawn into target/screen.png. Native graphics runs
 * on Linux x86_64 only. Surefire's default includes leave it out of the tests; run it with
 * mvn -B test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // After setup the window is visible and laid out, so the decor view has a real size; a
        // zero width or height would make createBitmap throw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        // The content frame's first child is the view handed to setContentView, which is the
        // clock.
        View clock = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the decor view paints the whole window, clock included, into the bitmap.
        window.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        // The relative path resolves against the working directory, and FileOutputStream throws
        // FileNotFoundException if target does not exist there.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath() + "; clock view "
                + clock.getWidth() + " x " + clock.getHeight() + " px");
    }
}
