/*
 * Starts the StubServer through Host, brings MainActivity up, runs the work posted at start-up
 * once, prints the text of every visible TextView depth-first and draws the decor view into
 * target/start.png before stopping the server.
 */
package com.alnetro.errorbook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import stubs.StubServer;

/**
 * The start: runs the stand-in backend, brings MainActivity up under Robolectric, prints the texts
 * on screen and saves a screenshot to target/start.png. Run with
 * mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StubServer stub = Host.stub();
        System.out.println("Stand-in backend at " + stub.url());
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during setup, so the print and the picture show the first screen.
        ShadowLooper.idleMainLooper();
        View root = app.getWindow().getDecorView();
        System.out.println("On screen:");
        print(root);
        // Sized from the laid-out decor view; the NATIVE graphics mode lets draw put real pixels
        // into it.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(file)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        stub.stop();
    }

    /**
     * A view that is not VISIBLE ends the walk for its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
