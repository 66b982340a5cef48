/*
 * Robolectric tests that drive EditorActivity as a user would, through menu clicks, activity
 * results, tab selection and synthetic touches, then check its NinePatch, its band and margin
 * views, toasts and dialogs. TestImages writes the images into a TemporaryFolder, and native
 * graphics mode decodes them as real bitmaps. Five of the seven tests open the sample: a 90 by 60
 * image with x regions 10..19 and 60..69, y region 20..39 and margins of 5, as the second test
 * asserts.
 */
package me.brasanor.android.ninepatch;

import static me.brasanor.android.ninepatch.TestImages.idle;
import static me.brasanor.android.ninepatch.TestImages.menu;
import static me.brasanor.android.ninepatch.TestImages.open;
import static me.brasanor.android.ninepatch.TestImages.prefs;
import static me.brasanor.android.ninepatch.TestImages.screenX;
import static me.brasanor.android.ninepatch.TestImages.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest {

    /**
     * A fresh folder for each test, removed afterwards, so written files never carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Formats regions as lower..upper joined by spaces, for example "10..19 60..69"; an empty list
     * gives an empty string.
     */
    private static String bounds(LinkedList<NinePatch.Region> regions) {
        StringBuilder s = new StringBuilder();
        for (NinePatch.Region r : regions) {
            s.append(r.mLowerBound).append("..").append(r.mUpperBound).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Only the latest toast is seen, so a test resets the shadow before a later check that could
     * match an earlier toast.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    @Test
    public void startShowsTabsAndMenu() {
        // Before any image is open only Load and Settings exist; Save appears once an image is
        // loaded.
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class).setup().get();
        assertEquals(2, activity.mActionBar.getTabCount());
        assertEquals("Regions", activity.mActionBar.getTabAt(0).getText());
        assertEquals("Margins", activity.mActionBar.getTabAt(1).getText());
        RoboMenu menu = menu(activity);
        assertEquals("Load", menu.findItem(R.id.menu_load).getTitle());
        assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle());
        assertNull(menu.findItem(R.id.menu_save));

        // Load must start an ACTION_GET_CONTENT picker for any image type.
        shadowOf(activity).clickMenuItem(R.id.menu_load);
        Intent load = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, load.getAction());
        assertEquals("image/*", load.getType());
    }

    @Test
    public void opensNinePatchWithItsBorder() throws Exception {
        // The border is stripped, so the 92 by 62 file gives a 90 by 60 image whose first pixel is
        // image colour rather than border.
        EditorActivity activity = open(TestImages.sample(mFolder.getRoot()));
        NinePatch np = activity.mNinePatch;
        assertTrue(activity.m9PatchLoaded);
        assertEquals(90, np.getWidth());
        assertEquals(60, np.getHeight());
        assertEquals(TestImages.COLOR, np.mImage.getPixel(0, 0));
        assertEquals("10..19 60..69", bounds(np.mXRegions));
        assertEquals("20..39", bounds(np.mYRegions));
        assertEquals(new Rect(5, 5, 5, 5), np.mMargins);
        // One band per region: two horizontal plus one vertical.
        assertEquals(3, activity.mRegionViews.size());
        // Visibility is checked only after idle(), once pending UI work has run.
        idle();
        assertEquals(View.VISIBLE, activity.mRegionViews.get(0).getVisibility());
        assertNotNull(menu(activity).findItem(R.id.menu_save));
        assertNotNull(menu(activity).findItem(R.id.menu_add_horizontal));
    }

    @Test
    public void loadResultOpensPlainImage() throws Exception {
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_load);
        Intent load = shadowOf(activity).getNextStartedActivity();
        Intent result = new Intent().setData(Uri.fromFile(TestImages.plain(mFolder.getRoot())));
        // Answers the picker as if the user chose the plain image, so no border is read: its width
        // stays 90 and it gets no regions or margins.
        shadowOf(activity).receiveResult(load, Activity.RESULT_OK, result);

        NinePatch np = activity.mNinePatch;
        assertFalse(activity.m9PatchLoaded);
        assertEquals(90, np.getWidth());
        assertTrue(np.mXRegions.isEmpty() && np.mYRegions.isEmpty());
        assertTrue(np.areMarginsUnset());
    }

    @Test
    public void loadErrors() throws Exception {
        File text = mFolder.newFile("notes.9.png");
        FileWriter w = new FileWriter(text);
        w.write("not an image");
        w.close();
        // A nine-patch name holding text and a file that does not exist both leave mNinePatch null
        // with the same error toast.
        EditorActivity activity = open(text);
        assertNull(activity.mNinePatch);
        assertEquals(text(R.string.error_file), toast());

        // Clears the first toast so the second check cannot pass on its text.
        ShadowToast.reset();
        activity = open(new File(mFolder.getRoot(), "missing.9.png"));
        assertNull(activity.mNinePatch);
        assertEquals(text(R.string.error_file), toast());

        // A content Uri whose provider tells no name: opened as a plain image, with a dialog
        Uri content = Uri.parse("content://images/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(
                content, new FileInputStream(TestImages.sample(mFolder.getRoot())));
        activity = Robolectric.buildActivity(EditorActivity.class).setup().get();
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(content));
        assertFalse(activity.m9PatchLoaded);
        // No .9.png name is known, so the sample's border is kept and the width is 90 plus 2.
        assertEquals(92, activity.mNinePatch.getWidth());
        assertEquals(text(R.string.error_unknown_name),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void editRegions() throws Exception {
        // An edge sensitivity of 10 keeps the edge zones narrow, so the band's centre grabs the
        // band as a whole.
        prefs().edit().putString("preference_edge_sensitivity", "10").commit();
        EditorActivity activity = open(TestImages.sample(mFolder.getRoot()));
        NinePatch np = activity.mNinePatch;

        // The middle third, merged with the regions it touches
        shadowOf(activity).clickMenuItem(R.id.menu_add_horizontal);
        shadowOf(activity).clickMenuItem(R.id.menu_add_vertical);
        // The middle third of 90 pixels, 30..59, touches 60..69 and becomes 30..69 while 10..19
        // stays apart; vertically the expected 20..40 covers the loaded 20..39.
        assertEquals("10..19 30..69", bounds(np.mXRegions));
        assertEquals("20..40", bounds(np.mYRegions));
        // Both new regions merged into existing ones, so the band count stays three.
        assertEquals(3, activity.mRegionViews.size());
        idle();

        // Drag the first band by 10 image pixels, grabbed away from its edges
        RegionView band = activity.mRegionViews.get(0);
        // Screen distance of 10 image pixels at the current zoom, taken from two image x
        // positions.
        float d = screenX(activity, 10) - screenX(activity, 0);
        float x = band.getWidth() / 2f;
        touch(band, MotionEvent.ACTION_DOWN, x, 5);
        assertEquals(RegionView.DRAG_BOTH, band.mDragEdge);
        touch(band, MotionEvent.ACTION_MOVE, x + d, 5);
        touch(band, MotionEvent.ACTION_UP, x + d, 5);
        // 10..19 moved by 10 becomes 20..29; it ends next to 30..69 and is expected to stay a
        // separate region.
        assertEquals("20..29 30..69", bounds(np.mXRegions));
        assertTrue(activity.mUnsavedChanges);

        // Bands follow zoom
        band = activity.mRegionViews.get(0);
        // Band placement is held in layout margins, so a zoom change shows up as a different
        // leftMargin.
        int left = ((RelativeLayout.LayoutParams) band.getLayoutParams()).leftMargin;
        activity.mImageAttacher.setScale(2f, false);
        idle();
        assertTrue(((RelativeLayout.LayoutParams) band.getLayoutParams()).leftMargin != left);

        // A vertical band lies below the image's top margin
        band = activity.mRegionViews.getLast();
        // After reading the band's top, the image is moved down 8 pixels by hand; refreshRegions
        // must carry that offset onto the vertical band.
        int top = ((RelativeLayout.LayoutParams) band.getLayoutParams()).topMargin;
        ((RelativeLayout.LayoutParams) activity.mImage.getLayoutParams()).topMargin = 8;
        activity.refreshRegions();
        assertEquals(top + 8, ((RelativeLayout.LayoutParams) band.getLayoutParams()).topMargin);
    }

    @Test
    public void sortDropsInvertedAndMergesOverlaps() throws Exception {
        EditorActivity activity = open(TestImages.sample(mFolder.getRoot()));
        NinePatch np = activity.mNinePatch;
        // 16..17 lies inside 10..19, 15..30 overlaps it, and 12..5 has its lower bound above its
        // upper; sorting drops 12..5, merges the rest into 10..30, leaves 60..69, and three bands
        // remain.
        np.mXRegions.add(np.new Region(true, 16, 17));
        np.mXRegions.add(np.new Region(true, 15, 30));
        np.mXRegions.add(np.new Region(true, 12, 5));
        activity.sortRegions();
        assertEquals("10..30 60..69", bounds(np.mXRegions));
        assertEquals(3, activity.mRegionViews.size());
    }

    @Test
    public void edgeSensitivityFromSettings() throws Exception {
        SharedPreferences prefs = prefs();
        prefs.edit().putString("preference_edge_sensitivity", "abc").commit();
        EditorActivity activity = open(TestImages.sample(mFolder.getRoot()));
        // Not a number: 20, so 15 from the lower edge grabs it
        RegionView band = activity.mRegionViews.get(0);
        touch(band, MotionEvent.ACTION_DOWN, 15, band.getHeight() / 2f);
        assertEquals(RegionView.DRAG_LOWER, band.mDragEdge);
        touch(band, MotionEvent.ACTION_UP, 15, band.getHeight() / 2f);

        // Below 10: 10, so 15 from the edge grabs nothing
        prefs.edit().putString("preference_edge_sensitivity", "5").commit();
        // The new value is expected to apply at the next touch, without reopening the activity.
        band = activity.mRegionViews.get(0);
        touch(band, MotionEvent.ACTION_DOWN, 15, band.getHeight() / 2f);
        assertEquals(RegionView.DRAG_NONE, band.mDragEdge);
    }

    @Test
    public void editMargins() throws Exception {
        EditorActivity activity = open(TestImages.sample(mFolder.getRoot()));
        NinePatch np = activity.mNinePatch;
        MarginView box = activity.mMarginView;
        activity.mActionBar.selectTab(activity.mActionBar.getTabAt(1));
        idle();
        assertTrue(activity.mIsEditingMargins);
        assertEquals(View.GONE, activity.mRegionViews.get(0).getVisibility());
        assertEquals(View.VISIBLE, box.getVisibility());
        assertNotNull(menu(activity).findItem(R.id.menu_margins_reset));

        // Drag the left edge to image x 15, then past the right edge
        float y = box.getHeight() / 2f;
        // A touch at x 1 lands on the box's left edge, so the move drags the left margin.
        touch(box, MotionEvent.ACTION_DOWN, 1, y);
        // Subtracting box.getLeft() puts the image position into the box's own coordinates, which
        // its touch events use.
        touch(box, MotionEvent.ACTION_MOVE, screenX(activity, 15) - box.getLeft(), y);
        touch(box, MotionEvent.ACTION_UP, screenX(activity, 15) - box.getLeft(), y);
        assertEquals(new Rect(15, 5, 5, 5), np.mMargins);
        assertTrue(activity.mUnsavedChanges);
        touch(box, MotionEvent.ACTION_DOWN, 1, y);
        // Left 89 plus right 5 is 94, at least the 90-pixel width, so no pixel lies between the
        // margins and they are expected to be removed.
        touch(box, MotionEvent.ACTION_MOVE, screenX(activity, 89) - box.getLeft(), y);
        touch(box, MotionEvent.ACTION_UP, screenX(activity, 89) - box.getLeft(), y);
        assertTrue(np.areMarginsUnset());
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(text(R.string.message_margins_howto_reset), toast());

        shadowOf(activity).clickMenuItem(R.id.menu_margins_reset);
        idle();
        assertEquals(new Rect(0, 0, 0, 0), np.mMargins);
        assertEquals(View.VISIBLE, box.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_margins_remove);
        assertTrue(np.areMarginsUnset());
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(text(R.string.message_margins_removed), toast());

        // Coming back to the tab with no margins tells how to set them
        activity.mActionBar.selectTab(activity.mActionBar.getTabAt(0));
        activity.mActionBar.selectTab(activity.mActionBar.getTabAt(1));
        assertEquals(text(R.string.message_margins_howto_reset), toast());
    }
}
