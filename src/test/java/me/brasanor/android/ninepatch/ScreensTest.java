/*
 * Opens the preview and settings screens from the editor's menu and checks what each one shows.
 * Robolectric only records the intent the editor starts, so each test builds the screen from that
 * intent itself. The preview must draw the sample as a NinePatchDrawable padded by its margins of
 * 5. The settings screen must list the expected keys and store a chosen colour as an int that the
 * editor applies after a pause and resume.
 */
package me.brasanor.android.ninepatch;

import static me.brasanor.android.ninepatch.TestImages.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The preview and settings screens, as the editor opens them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void previewStretchesTheNinePatch() throws Exception {
        EditorActivity activity = open(TestImages.sample(mFolder.getRoot()));
        shadowOf(activity).clickMenuItem(R.id.action_preview);
        // getNextStartedActivity returns the recorded intent; no activity has been launched by
        // this point.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        PreviewActivity screen = Robolectric.buildActivity(PreviewActivity.class, preview)
                .setup().get();

        View text = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getBackground() instanceof NinePatchDrawable);
        // The padding equals the sample's 5-pixel margins, read from its bottom and right border
        // lines.
        assertEquals(5, text.getPaddingLeft());
        assertEquals(5, text.getPaddingBottom());
    }

    @Test
    public void settingsColourIsTheEditorBackground() {
        SharedPreferences prefs = TestImages.prefs();
        ActivityController<EditorActivity> editor =
                Robolectric.buildActivity(EditorActivity.class).setup();
        // The fallback here is 0, so 0xFF333333 must have been stored by starting the editor
        // rather than returned as a default.
        assertEquals(0xFF333333, prefs.getInt("color_background", 0));

        shadowOf(editor.get()).clickMenuItem(R.id.menu_settings);
        Intent settings = shadowOf(editor.get()).getNextStartedActivity();
        PreferenceActivity screen = Robolectric.buildActivity(PreferenceActivity.class, settings)
                .setup().get();
        for (String key : new String[] {"preference_save_folder", "preference_save_auto",
                "preference_edge_sensitivity"}) {
            assertNotNull(screen.findPreference(key));
        }
        ((ListPreference) screen.findPreference("color_background")).setValue("#FFFFFFFF");
        assertEquals(Color.WHITE, prefs.getInt("color_background", 0));

        // Pausing and resuming makes the editor apply the colour that changed while it was in the
        // background.
        editor.pause().resume();
        View root = editor.get().findViewById(R.id.root);
        assertEquals(Color.WHITE, ((ColorDrawable) root.getBackground()).getColor());
    }
}
