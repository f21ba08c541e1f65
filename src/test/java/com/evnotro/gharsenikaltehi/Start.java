/*
 * Has no asserts. Its output is the printed lines and the PNG, so a failure shows only as an
 * exception.
 */
package com.evnotro.gharsenikaltehi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.f_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start on Robolectric (mvn -q test -Dtest=Start): it starts Audio297817 through the
 * host, prints the rows of the track list, writes target/screen.png and finishes. It also plays
 * Glide's part for GlideConfiguration.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Hands a fresh builder to GlideConfiguration.a and prints whatever is left in g. If
        // nothing was set, it prints null.
        f_2 builder = new f_2();
        new GlideConfiguration().a(builder);
        System.out.println("Glide decode format: " + builder.g);

        AppHost host = new AppHost();
        ActivityController<Audio297817> controller = Robolectric.buildActivity(Audio297817.class).setup();
        RecyclerView tracks = controller.get().findViewById(R.id.tracks);
        // Waits until the list has at least one child, since with none the loop below prints
        // nothing.
        host.idleUntil(() -> tracks.getChildCount() > 0);
        host.idle();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) tracks.getChildAt(i);
            // Assumes each row holds two TextViews as its first children. A different row layout
            // fails the cast.
            System.out.println(((TextView) row.getChildAt(0)).getText() + "  " + ((TextView) row.getChildAt(1)).getText());
        }
        View screen = controller.get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode draws real
        // pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target directory must exist there.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Walks the activity through its shutdown callbacks before stopping the host.
        controller.pause().stop().destroy();
        host.stop();
    }
}
