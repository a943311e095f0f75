/*
 * Builds the main activity under Robolectric with native graphics and lets real time and the main
 * looper advance together, so that work on other threads can post its results. It then draws the
 * decor view into a bitmap saved as a PNG, and walks the view tree for its visible texts. main
 * runs the same test through JUnitCore and turns the outcome into the process exit code.
 */
package com.garrotor.amreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.app1345.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start outside the tests (surefire skips it, its name ends in no Test): runs the
 * main screen under Robolectric, waits briefly for the cover from the content server, writes
 * target/screen.png and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void show() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Thirty rounds of a 100 ms real sleep plus 100 ms of looper time, about 3 s in all. The
        // sleep gives other threads time to finish, and idleFor then runs what they posted along
        // with any delayed tasks now due.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/screen.png");
        // Quality 100 is ignored for PNG, which is lossless. The relative path resolves against
        // the working directory, so the target folder must already exist.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        printTexts(root);
        ImageView cover = (ImageView) activity.findViewById(R.id.img_thumb_issue);
        // getDrawable is null for an ImageView with no image, so this line would then throw and
        // fail the run.
        System.out.println("cover: " + cover.getDrawable().getClass().getSimpleName());
        System.out.println("screen: target/screen.png");
    }

    private static void printTexts(View view) {
        // A hidden subtree is skipped whole, and a TextView with empty text prints nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public static void main(String[] args) {
        // Set before the runner starts, so Robolectric loads the plain android-all jars and
        // instruments them at run time.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status is 0 only when the test passed and 1 otherwise, after every failure's trace
        // has been printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
