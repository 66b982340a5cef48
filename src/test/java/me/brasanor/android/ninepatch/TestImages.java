package me.brasanor.android.ninepatch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Images and steps the tests share. Pixels need @GraphicsMode(NATIVE).
 */
final class TestImages {
    /**
     * Opaque fill, so only the border pixels set below are transparent or black.
     */
    static final int COLOR = 0xFFE6C878;

    /**
     * A 92x62 .9.png: inside 90x60, X regions 10..19 and 60..69, Y region 20..39, margins 5.
     */
    static File sample(File dir) throws IOException {
        Bitmap b = Bitmap.createBitmap(92, 62, Bitmap.Config.ARGB_8888);
        b.eraseColor(COLOR);
        for (int x = 0; x < 92; x++) {
            // Border pixel x marks inside column x-1, so 11..20 and 61..70 give regions 10..19 and
            // 60..69.
            boolean region = x >= 11 && x <= 20 || x >= 61 && x <= 70;
            b.setPixel(x, 0, region ? 0xFF000000 : 0);
            // Bottom row 6..85 is inside 5..84, leaving 5 pixels on each side of the 90-pixel
            // width: left and right margins of 5.
            b.setPixel(x, 61, x >= 6 && x <= 85 ? 0xFF000000 : 0);
        }
        // Rows 0 and 61 are skipped, so the corners stay as the row loop left them.
        for (int y = 1; y < 61; y++) {
            // Left column 21..40 is inside row 20..39.
            b.setPixel(0, y, y >= 21 && y <= 40 ? 0xFF000000 : 0);
            // Right column 6..55 is inside 5..54, leaving 5 of the 60 rows at the top and at the
            // bottom: top and bottom margins of 5.
            b.setPixel(91, y, y >= 6 && y <= 55 ? 0xFF000000 : 0);
        }
        return write(b, new File(dir, "sample.9.png"));
    }

    /**
     * A plain 90x60 PNG.
     */
    static File plain(File dir) throws IOException {
        Bitmap b = Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(COLOR);
        return write(b, new File(dir, "photo.png"));
    }

    private static File write(Bitmap b, File f) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    /**
     * Starts the editor as Android does for a file opened from elsewhere.
     */
    static EditorActivity open(File f) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
        // setup() takes the activity through create, start and resume, so it is showing when it is
        // returned.
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, view).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs everything queued on the main looper, including work that the view and fragment
        // calls post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The options menu as the window builds it.
     */
    static RoboMenu menu(EditorActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single event whose down time is now, at view coordinates x and y.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    /**
     * An image x as it lies on the screen.
     */
    static float screenX(EditorActivity activity, float x) {
        float[] p = {x, 0};
        // The image matrix maps image coordinates to view coordinates; y is ignored.
        activity.mImage.getImageMatrix().mapPoints(p);
        return p[0];
    }

    /**
     * Opens a saved .9.png as the editor reads it.
     */
    static NinePatch reopen(File f) {
        return new NinePatch(BitmapFactory.decodeFile(f.getPath()), true);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Waits for the editor's background save to tell that it wrote the file.
     */
    static void waitForSave(File f) throws InterruptedException {
        // Waits up to 100 × 50 ms = 5 s. It returns quietly on timeout, so the caller's following
        // asserts report the failure.
        String path = f.getAbsolutePath();
        // The toast must name the exact absolute path, either for a new file or for an overwritten
        // one.
        for (int i = 0; i < 100 && !ShadowToast.showedToast("File created: " + path)
                && !ShadowToast.showedToast("File updated: " + path); i++) {
            Thread.sleep(50);
        }
    }
}
