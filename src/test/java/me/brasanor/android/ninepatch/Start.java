/*
 * Builds an intent from the image property, sets up the editor with it, and idles the main looper
 * so that any work posted while loading runs before the editor's fields are read. A null
 * nine-patch means nothing was opened. Otherwise m9PatchLoaded decides whether the image is
 * labelled nine-patch or plain. The picture is the decor view drawn into a bitmap sized to that
 * view's laid-out size, then saved as PNG.
 */
package me.brasanor.android.ninepatch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the editor under Robolectric, as Android does: with an ACTION_VIEW intent for the image
 * given as -Dimage, or none. Prints what it opened and writes a picture of the window to
 * -Dpicture. Not a test: the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String image = System.getProperty("image");
        Intent intent = image == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(image).getAbsoluteFile()));
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        NinePatch np = activity.mNinePatch;
        if (np == null) {
            System.out.println("No image opened");
        } else {
            System.out.println("Image: " + np.getWidth() + "x" + np.getHeight()
                    + (activity.m9PatchLoaded ? " nine-patch" : " plain"));
            for (NinePatch.Region r : np.mXRegions) {
                System.out.println("X region: " + r.mLowerBound + ".." + r.mUpperBound);
            }
            for (NinePatch.Region r : np.mYRegions) {
                System.out.println("Y region: " + r.mLowerBound + ".." + r.mUpperBound);
            }
            // When the margins are unset, their four numbers are left out of the output.
            System.out.println(np.areMarginsUnset() ? "Margins: unset" : "Margins: left "
                    + np.mMargins.left + ", top " + np.mMargins.top + ", right "
                    + np.mMargins.right + ", bottom " + np.mMargins.bottom);
        }

        String picture = System.getProperty("picture");
        if (picture != null) {
            View decor = activity.getWindow().getDecorView();
            // createBitmap throws if the width or height is zero, so the decor view must have been
            // laid out by setup.
            Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                    Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(b));
            FileOutputStream out = new FileOutputStream(picture);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Picture: " + picture);
        }
    }
}
