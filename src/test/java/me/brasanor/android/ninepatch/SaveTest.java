/*
 * Drives the editor under Robolectric to check how it saves: the save dialog for plain and
 * nine-patch output, the prompt before overwriting a file, the warning when leaving with unsaved
 * changes, and auto-save on leaving. Before each test the save-folder preference is pointed at a
 * fresh temporary folder. Each test opens an image written by TestImages, releases a band to make
 * an edit, and then saves through menu items. It waits for the confirming toast before reading a
 * file back, because the write happens in the background and the file may not exist until that
 * toast appears.
 */
package me.brasanor.android.ninepatch;

import static me.brasanor.android.ninepatch.TestImages.idle;
import static me.brasanor.android.ninepatch.TestImages.open;
import static me.brasanor.android.ninepatch.TestImages.prefs;
import static me.brasanor.android.ninepatch.TestImages.reopen;
import static me.brasanor.android.ninepatch.TestImages.touch;
import static me.brasanor.android.ninepatch.TestImages.waitForSave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    /**
     * The "out" folder inside the temporary root; each save dialog starts here because
     * setSaveFolder stores its path in the preference.
     */
    private File mOut;

    @Before
    public void setSaveFolder() throws Exception {
        mOut = mFolder.newFolder("out");
        // commit writes the preference synchronously, so the value is in place before any test
        // opens the editor.
        prefs().edit().putString("preference_save_folder", mOut.getPath()).commit();
    }

    /**
     * Clicks the menu item and idles the main looper so the dialog fragment is attached, then
     * finds it by the "SaveDialog" tag; returns null if no fragment with that tag was shown.
     */
    private static FileSaveFragment saveDialog(EditorActivity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        idle();
        return (FileSaveFragment) activity.getFragmentManager().findFragmentByTag("SaveDialog");
    }

    /**
     * Presses the positive button, then idles so the work the click posts to the main thread runs
     * before the caller checks results.
     */
    private static void ok(FileSaveFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Releasing a band is an edit.
     */
    private static void edit(EditorActivity activity) {
        // An ACTION_UP at 0,0 on the last region view, with no preceding down, is enough to set
        // the unsaved flag.
        touch(activity.mRegionViews.getLast(), MotionEvent.ACTION_UP, 0, 0);
        assertTrue(activity.mUnsavedChanges);
    }

    @Test
    public void saveThroughDialog() throws Exception {
        // The subfolder must exist before the dialog opens so that its folder list can offer
        // "sub".
        new File(mOut, "sub").mkdir();
        EditorActivity activity = open(TestImages.sample(mFolder.getRoot()));
        edit(activity);

        // Save unmasked: the plain image, and the changes still count as unsaved
        FileSaveFragment dialog = saveDialog(activity, R.id.menu_save_unmasked);
        assertEquals(mOut, dialog.mFolder);
        // The name field holds the file name without its ".9.png" ending: "sample.9.png" becomes
        // "sample".
        assertEquals("sample", dialog.mNameText.getText().toString());
        ok(dialog);
        File plain = new File(mOut, "sample.png");
        waitForSave(plain);
        // The sample is 92 pixels wide, counting a 1-pixel border on each side; an unmasked save
        // writes only the inside, 92 - 2 = 90.
        assertEquals(90, BitmapFactory.decodeFile(plain.getPath()).getWidth());
        // An unmasked save leaves the flag set; only the nine-patch save below clears it.
        assertTrue(activity.mUnsavedChanges);

        // Save, into a subfolder picked in the dialog: a .9.png that opens with the same regions
        dialog = saveDialog(activity, R.id.menu_save);
        // The folder list is taken as the second child of the name field's parent, so this line
        // depends on the dialog's layout.
        AbsListView folders = (AbsListView) ((ViewGroup) dialog.mFolderText.getParent()).getChildAt(1);
        // performItemClick gets the adapter position of "sub", so it works wherever the adapter
        // sorts that folder.
        folders.performItemClick(null, dialog.mFolders.getPosition("sub"), 0);
        ok(dialog);
        File ninePatch = new File(mOut, "sub/sample.9.png");
        waitForSave(ninePatch);
        NinePatch saved = reopen(ninePatch);
        // Both X regions of the sample, 10..19 and 60..69, come back from the saved file.
        assertEquals(2, saved.mXRegions.size());
        assertFalse(activity.mUnsavedChanges);

        // An emptied save-folder setting starts the dialog at the root
        prefs().edit().putString("preference_save_folder", "").commit();
        // With an empty folder setting, the dialog falls back to the filesystem root.
        assertEquals(new File("/"), saveDialog(activity, R.id.menu_save).mFolder);
    }

    @Test
    public void existingFileAsksBeforeOverwrite() throws Exception {
        // A 3-byte file ("old") stands in the save path, so the check below can tell whether it
        // was replaced.
        File target = new File(mOut, "sample.9.png");
        FileWriter w = new FileWriter(target);
        w.write("old");
        w.close();
        EditorActivity activity = open(TestImages.sample(mFolder.getRoot()));

        ok(saveDialog(activity, R.id.menu_save));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_save_overwrite),
                shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // After "No" the file still holds its 3 bytes, so nothing was written.
        assertEquals(3, target.length());

        ok(saveDialog(activity, R.id.menu_save));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitForSave(target);
        // The overwritten file is a real nine-patch with its border: 92 - 2 = 90.
        assertEquals(90, BitmapFactory.decodeFile(target.getPath()).getWidth() - 2);
    }

    @Test
    public void leaveWarnsOnceWithUnsavedChanges() throws Exception {
        EditorActivity activity = open(TestImages.sample(mFolder.getRoot()));
        edit(activity);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(activity.getString(R.string.message_exit_confirm),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A second leave right after the warning finishes the activity without another toast.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoSaveOnLeaveNamesPlainImageAsNinePatch() throws Exception {
        // The auto-save preference is set before the editor opens so that the editor sees it.
        prefs().edit().putBoolean("preference_save_auto", true).commit();
        EditorActivity activity = open(TestImages.plain(mFolder.getRoot()));
        // The plain image has no bands, so one is added first to give edit a region view to
        // release.
        shadowOf(activity).clickMenuItem(R.id.menu_add_horizontal);
        edit(activity);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // A plain "photo.png" is auto-saved into the save folder as "photo.9.png".
        File saved = new File(mOut, "photo.9.png");
        waitForSave(saved);
        NinePatch reopened = reopen(saved);
        // The band added from the menu starts at 30 in the reopened file, so its place survived
        // the save.
        assertEquals(30, reopened.mXRegions.getFirst().mLowerBound);

        // Once its toast is gone, the save thread ends and lets go of the activity
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // Polls up to 100 times, 50 ms apart, which gives the thread about 5 seconds to end.
        for (int i = 0; i < 100 && saveThreadRuns(); i++) {
            Thread.sleep(50);
        }
        assertFalse(saveThreadRuns());
    }

    /**
     * Treats a thread as the save thread if any frame on its stack belongs to a nested or
     * anonymous class of EditorActivity, whose name starts with "EditorActivity$". Any other
     * thread running such code would count too.
     */
    private static boolean saveThreadRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(EditorActivity.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }
}
