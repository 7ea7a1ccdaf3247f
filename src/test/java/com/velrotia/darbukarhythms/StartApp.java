package com.velrotia.darbukarhythms;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.velrotia.darbukarhythms.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.AccountServer;

/**
 * Starts the app the way a user does, with Robolectric as the host: the account server stand-in,
 * then Splash, then MainActivity; writes what the screen shows to target/screen-main.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        // Stopped in the finally block below, so port 8089 is released even when starting the app
        // or writing the file fails.
        AccountServer server = AccountServer.start(8089);
        try {
            ActivityController<MainActivity> main = AppRunner.start();
            View root = main.get().findViewById(android.R.id.content);
            // The content view must already have a size here, because Bitmap.createBitmap throws
            // IllegalArgumentException for a width or height of zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idle();
            File out = new File("target/screen-main.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality argument 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screen written to " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
