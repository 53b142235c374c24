/*
 * Launches one screen through ScreenHost, using either the package's launch intent or the launcher
 * entry matched by the screen property. It drives services and the looper until the list shows
 * rows or about 10 s pass. It then prints the title, every row, the track line and the play/pause
 * state, and draws the window into a PNG file.
 */
package com.zenroZo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way its launcher does (README: the start command) from the launcher entry
 * named by -Dscreen (the activity's simple class name), else the first, prints what the screen
 * shows once its list does and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ScreenHost host = new ScreenHost();
        // null when -Dscreen is not given, which selects the package's launch intent.
        String screenName = System.getProperty("screen");
        AndromoActivity screen = host.launch(null == screenName
                ? host.launcherIntent() : host.launcherIntent(screenName)).get();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list may first be loaded or expanded from the stream server: wait up to 10 s.
        for (int i = 0; i < 200 && rows.getChildCount() == 0; i++) {
            Thread.sleep(50);
            host.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        System.out.println("Title: " + screen.getActionBar().getTitle());
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("Row " + i + ": " + text(row, android.R.id.text1) + " - "
                    + text(row, android.R.id.text2) + (row.isActivated() ? "  (current)" : ""));
        }
        System.out.println("Track: " + text(screen, R.id.track_title) + "  "
                + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
        System.out.println("Controls: shuffle, previous, "
                + (screen.findViewById(R.id.play).isShown() ? "play" : "pause") + ", next, repeat");

        View window = screen.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view. NATIVE graphics mode makes the draw
        // produce real pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and PNG compression ignores the quality
        // value of 100.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static CharSequence text(Object parent, int id) {
        // The parent is either a view or the activity; any other type fails the cast.
        View view = (parent instanceof View) ? ((View) parent).findViewById(id)
                : ((AndromoActivity) parent).findViewById(id);
        return ((TextView) view).getText();
    }
}
