package com.zenroZo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way its launcher does (README: the start command), prints what the screen
 * shows and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ScreenHost host = new ScreenHost();
        AndromoActivity screen = host.launch(host.launcherIntent()).get();

        System.out.println("Title: " + screen.getActionBar().getTitle());
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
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
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static CharSequence text(Object parent, int id) {
        View view = (parent instanceof View) ? ((View) parent).findViewById(id)
                : ((AndromoActivity) parent).findViewById(id);
        return ((TextView) view).getText();
    }
}
