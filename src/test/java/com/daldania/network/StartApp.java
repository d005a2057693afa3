/*
 * Launches the login screen under Robolectric, optionally signs in with the given credentials,
 * then renders the resulting window to a PNG and prints its texts.
 */
package com.daldania.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the app in Robolectric against stubs/server.py, signs in with
 * -Duser/-Dpass when given, then writes target/screen.png and prints the screen's texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // setup() runs the activity through its lifecycle so the views are laid out and have a
        // size before drawing.
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String user = System.getProperty("user", "");
        String pass = System.getProperty("pass", "");
        // Both properties must be non-empty, otherwise the login screen itself is captured.
        if (!user.isEmpty() && !pass.isEmpty()) {
            MainActivity main = signIn((LoginActivity) screen, user, pass);
            // A null result means sign-in did not reach MainActivity, so the login screen is kept
            // for the capture.
            if (main != null) screen = main;
        }
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode lets draw()
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target directory does not exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " -> " + png.getAbsolutePath());
        System.out.println(texts(root));
    }
}
