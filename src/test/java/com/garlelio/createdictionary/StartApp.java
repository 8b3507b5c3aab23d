/*
 * Starts MainActivity under Robolectric with native graphics at xxhdpi. It prints each visible,
 * non-empty text of the main screen and then of the opened drawer, and saves a PNG of the whole
 * window after each. print walks the view tree depth-first. screenshot lays the decor view out at
 * a fixed size before drawing it into a bitmap.
 */
package com.garlelio.createdictionary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.garlelio.createdictionary.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start: launches MainActivity under Robolectric as the host does, with the stand-ins in place,
 * prints the texts on its screen and writes screenshots (target/start-main.png, target/start-drawer.png).
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "xxhdpi")
public class StartApp extends AppTest
{
    @Test
    public void start() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of looper time let posted startup work finish before the screen is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        View root = activity.getWindow().getDecorView();
        System.out.println("---- main screen ----");
        print(activity.findViewById(R.id.nav_host_fragment));
        screenshot(root, "start-main.png");

        // Passing false opens the drawer without animating, so one idle() leaves it open.
        activity.mDrawer.openDrawer(GravityCompat.START, false);
        shadowOf(getMainLooper()).idle();
        System.out.println("---- drawer ----");
        print(activity.mDrawer.getChildAt(1));
        screenshot(root, "start-drawer.png");
    }

    private static void print(View view)
    {
        // An INVISIBLE or GONE view ends the walk for its whole subtree.
        if(view == null || view.getVisibility() != View.VISIBLE) return;
        if(view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if(view instanceof ViewGroup)
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    private static void screenshot(View root, String name) throws Exception
    {
        // Exact 1080×1920 pixel specs force a layout at the bitmap's size, so the drawing fills it
        // whatever size the window had.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill comes first, so transparent parts of the window come out white in the
        // PNG.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File file = new File("target", name);
        // PNG is lossless, so quality 100 has no effect. The target folder must already exist,
        // since FileOutputStream does not create it.
        try(FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
