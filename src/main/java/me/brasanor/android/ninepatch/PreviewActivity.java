package me.brasanor.android.ninepatch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a nine-patch stretched over the whole screen, with a line of text inside its margins.
 */
public class PreviewActivity extends SherlockActivity {

    /**
     * Writes the compiled nine-patch into the cache folder and returns an Intent that shows it, or
     * null when it could not be written.
     */
    public static Intent getIntent(Context context, NinePatch ninePatch) {
        // A fixed name, so each preview overwrites the last.
        File file = new File(context.getCacheDir(), "preview.9.png");
        try {
            // Style 2 writes the npTc chunk, which BitmapFactory needs to return a chunk and
            // padding.
            ninePatch.saveToFile(file, 2);
        } catch (IOException e) {
            Log.e(EditorActivity.TAG, "Error writing preview", e);
            return null;
        }
        return new Intent(context, PreviewActivity.class).setData(Uri.fromFile(file));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.preview_text);
        try {
            // Reads the file named by the Intent's data, as the static getIntent sets it.
            InputStream is = new FileInputStream(getIntent().getData().getPath());
            Rect padding = new Rect();
            // The decoder fills padding from the chunk's margins.
            Bitmap image = BitmapFactory.decodeStream(is, padding, null);
            is.close();
            text.setBackgroundDrawable(new NinePatchDrawable(getResources(), image,
                    image.getNinePatchChunk(), padding, null));
        } catch (IOException e) {
            // On failure the text is shown without the nine-patch behind it.
            Log.e(EditorActivity.TAG, "Error reading preview", e);
        }
        setContentView(text);
    }
}
