/*
 * Hosts the nine-patch editor: it loads a picture from a content picker or a VIEW intent, wraps it
 * in a NinePatch, and lays one RegionView per stretch region plus a MarginView over a zoomable
 * ImageView. Two action bar tabs switch between region and margin editing, and each zoom or pan
 * reported by the PhotoViewAttacher moves the overlays through refreshLayout. sortRegions keeps
 * regions sorted and merged and rebuilds their views. Saving builds a default path from
 * preferences and the loaded name, asks for the final name, creates the file on the UI thread and
 * encodes it on a worker thread, while mUnsavedChanges drives the exit warning.
 */
package me.brasanor.android.ninepatch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class EditorActivity extends SherlockActivity implements PhotoViewAttacher.OnMatrixChangedListener,
        ActionBar.TabListener {

    public static final String TAG = "NinePatch";
    private static final int REQUEST_LOAD = 1;

    LayoutInflater mInflater;
    SharedPreferences mPrefs;

    /**
     * Stays null until a load succeeds; the menu, tab and save handlers check it before touching
     * regions or margins.
     */
    NinePatch mNinePatch = null;
    /**
     * True when the loaded name ends in ".9.png"; it is passed to the NinePatch constructor and
     * tells getSavePath whether the name already has the nine-patch suffix.
     */
    boolean m9PatchLoaded = false;
    /**
     * Kept so getSavePath can derive a default file name from the source URI.
     */
    Uri mLoadedResource = null;
    /**
     * Uptime in milliseconds of the last back press that showed the exit warning; zero means none
     * yet.
     */
    long mLastTimeBackPressed = 0;
    boolean mUnsavedChanges = false;

    /**
     * Holds the views in the order createRegions adds them: all X regions, then all Y regions.
     */
    final LinkedList<RegionView> mRegionViews = new LinkedList<RegionView>();
    MarginView mMarginView = null;
    /**
     * True while the second (margins) tab is selected; it picks the menu and the mode the overlays
     * follow.
     */
    boolean mIsEditingMargins = false;

    EditorActivity mContext = this;
    ActionBar mActionBar = null;
    RelativeLayout mRootLayout = null;
    ImageView mImage = null;
    PhotoViewAttacher mImageAttacher = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nine_patch_editor);
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        mActionBar = getSupportActionBar();
        mInflater = getLayoutInflater();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Misc widget set up
        mRootLayout = (RelativeLayout) findViewById(R.id.root);
        mImage = (ImageView) mRootLayout.findViewById(R.id.img_content);
        // Zoom and pan come from the attacher, and each change calls back into onMatrixChanged so
        // the overlays follow the image.
        mImageAttacher = new PhotoViewAttacher(mImage);
        mImageAttacher.setOnMatrixChangeListener(mContext);
        mMarginView = new MarginView(this);
        // Added after the image view, so the margin overlay is drawn above it.
        mRootLayout.addView(mMarginView);

        // Basic action bar setup
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Tab position 0 is regions and 1 is margins, as onTabSelected reads it; passing true
        // selects the first tab at once.
        mActionBar.addTab(mActionBar.newTab().setText(R.string.menu_regions)
                .setTabListener(mContext), true);
        mActionBar.addTab(mActionBar.newTab().setText(R.string.menu_margins)
                .setTabListener(mContext));

        // Make sure the devices always shows the overflow menu
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Clearing this private framework flag makes the system treat the device as having no
            // menu key, which brings up the overflow button; any reflection failure is only
            // logged.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting menu button behaviour", e);
        }

        // Check if we were launched to view a file
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            // Opening a file from another app goes straight to loadFile with the intent's URI.
            loadFile(getIntent().getData());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update background from preferences
        View v = findViewById(R.id.root);
        // Read on each resume so a color changed in the settings screen applies on return.
        v.setBackgroundColor(mPrefs.getInt("color_background",
                getResources().getColor(R.color.preference_default_color_background)));
    }

    @Override
    public void onBackPressed() {
        // Warn user when exiting and they have not saved
        if (mNinePatch != null && mUnsavedChanges) {
            // If using auto save, immediate save and exit
            if (mPrefs.getBoolean("preference_save_auto", false)) {
                // Auto save writes style 1 to the default path with no overwrite prompt; saveImage
                // only creates the file before the activity finishes and encodes it on its own
                // thread.
                saveImage(1, getSavePath(1), false);
                super.onBackPressed();
            } else {
                long currentTimeBackPressed = SystemClock.uptimeMillis();
                // Two presses within 3000 ms exit; e.g. a warning at 10000 followed by a press at
                // 12500 exits, while a press at 14000 only warns again and restarts the window.
                if (currentTimeBackPressed - mLastTimeBackPressed < 3000) {
                    super.onBackPressed();
                } else {
                    mLastTimeBackPressed = currentTimeBackPressed;
                    Toast.makeText(this, R.string.message_exit_confirm, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Rebuilt from scratch on each invalidate, so the loaded and mode-specific items track
        // mNinePatch and mIsEditingMargins.
        menu.clear();
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.menu_base, menu);
        // Options for when an image is loaded
        if (mNinePatch != null) {
            menuInflater.inflate(R.menu.menu_open, menu);
            menuInflater.inflate(mIsEditingMargins ? R.menu.menu_margins
                    : R.menu.menu_regions, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuHandled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            // Misc menu items
            case R.id.menu_load:
                doLoad();
                break;
            case R.id.menu_settings:
                startActivity(new Intent(this, PreferenceActivity.class));
                break;

            // Margins menu
            case R.id.menu_margins_reset:
                // The margin handlers use mNinePatch directly; their items come only from the
                // menus inflated once an image is loaded.
                mNinePatch.resetMargins();
                mMarginView.refresh();
                break;
            case R.id.menu_margins_remove:
                mNinePatch.unsetMargins();
                mMarginView.refresh();
                Toast.makeText(mContext, R.string.message_margins_removed, Toast.LENGTH_SHORT)
                        .show();
                break;

            // Save menu
            case R.id.menu_save:
            	// Save style 1 writes the uncompiled nine-patch, 2 the compiled patch and 0 the
            	// raw image, matching the titles chosen in doSave.
            	doSave(1);
                break;
            case R.id.menu_save_compiled:
            	doSave(2);
                break;
            case R.id.menu_save_unmasked:
                doSave(0);
                break;

            // Preview Button
            case R.id.action_preview:
                // A null intent means no preview can be built, so nothing starts.
                Intent preview = PreviewActivity.getIntent(this, mNinePatch);
                if (preview != null) {
                    startActivity(preview);
                }
                break;

            // Add regions button
            case R.id.menu_add_horizontal:
                doAdd(true);
                break;
            case R.id.menu_add_vertical:
                doAdd(false);
                break;
            default:
                // Pass on the event to the parent
                menuHandled = super.onOptionsItemSelected(item);
                break;
        }
        return menuHandled;
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Any tab other than the first means margin editing.
        mIsEditingMargins = tab.getPosition() != 0;
        if (mNinePatch != null) {
            // Hide regions regardless
            for (RegionView r : mRegionViews) {
                // Hiding every region view first keeps the last mode's overlays from staying on
                // screen before refreshLayout runs.
                r.setVisibility(View.GONE);
            }

            if (mIsEditingMargins) {
                // When margins are unset, unsetMargins is applied and a toast tells how to bring
                // them back.
                if (mNinePatch.areMarginsUnset()) {
                    mNinePatch.unsetMargins();
                    Toast.makeText(mContext, R.string.message_margins_howto_reset,
                            Toast.LENGTH_SHORT).show();
                }
            }

            refreshLayout();
            supportInvalidateOptionsMenu();
        }
    }

    private void doLoad() {
        Intent load = new Intent(Intent.ACTION_GET_CONTENT);
        load.setType("image/*");
        startActivityForResult(load, REQUEST_LOAD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful answer to the load request is handled; a cancelled picker leaves the
        // current image.
        if (requestCode == REQUEST_LOAD && resultCode == RESULT_OK) {
            Uri file = data.getData();
            loadFile(file);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Repositions overlays and rebuilds the menu each time the window regains focus, such as
        // after the picker, preview or settings screen closes.
        if (hasFocus && mNinePatch != null) {
            refreshLayout();
            supportInvalidateOptionsMenu();
        }
    }

    private void doAdd(final boolean horizontal) {
        // First create a new region with invalid properties
        NinePatch.Region newRegion = mNinePatch.new Region(horizontal, 0, 0);

        // Pick the center third by default
        newRegion.mLowerBound = newRegion.getMax() / 3;
        // For a getMax() of 90 this gives the range 30 to 60.
        newRegion.mUpperBound = newRegion.mLowerBound * 2;

        // Add the new region to the correct list
        ((horizontal) ? mNinePatch.mXRegions : mNinePatch.mYRegions).add(newRegion);
        Log.v(TAG, "Created new region: (" + newRegion.mLowerBound + ","
                + newRegion.mUpperBound + ")");
        // Sorting may merge the new region into an overlapping one, and rebuilds every region view
        // so it appears.
        sortRegions();
    }

    private void createRegions() {
        // Old views must leave the layout before the list is cleared, or they would stay on screen
        // with no reference.
        for (RegionView rv : mRegionViews) {
            mRootLayout.removeView(rv);
        }
        mRegionViews.clear();
        for (NinePatch.Region r : mNinePatch.mXRegions) { 
            createAndAddRegionView (r);
        }
        for (NinePatch.Region r : mNinePatch.mYRegions) {
            createAndAddRegionView (r);
        }
        refreshLayout();
    }
    
    private RegionView createAndAddRegionView (NinePatch.Region r) {
        RegionView rv = new RegionView (this, r);
        mRootLayout.addView(rv);
        mRegionViews.add(rv);
        return rv;
    }

    @Override
    public void onMatrixChanged(RectF rect) {
        // Called by the attacher on every zoom or pan so overlays stay aligned with the scaled
        // image.
        refreshLayout();
    }

    public void refreshLayout() {
        mMarginView.refresh();
        refreshRegions();
    }

    public void refreshRegions() {
        for (RegionView r : mRegionViews) {
            r.refreshView();
        }
    }

    private void loadFile(Uri file) {
        try {
            InputStream is = getContentResolver().openInputStream(file);
            // decodeStream returns null for data it cannot decode, which is reported below as a
            // file error.
            Bitmap image = BitmapFactory.decodeStream(is);
            try { is.close(); } catch (IOException e) { }
            if (image == null) {
                Toast.makeText(mContext, R.string.error_file, Toast.LENGTH_LONG).show();
            } else {
                // Check that this is a 9-patch
                mLoadedResource = file;
                Log.i(TAG, "Loading Image: " + mLoadedResource);
                Cursor myCursor = null;
                try {
                    // Content URIs carry their name only in the display name column, which decides
                    // whether the file is treated as a nine-patch.
                    myCursor = getContentResolver().query(file,
                            new String[] {
                                    MediaStore.MediaColumns.DISPLAY_NAME
                            },
                            null,
                            null,
                            null);
                    myCursor.moveToFirst();
                    String fileName = myCursor.getString(0);
                    Log.i(TAG, "Image Name: " + fileName);
                    m9PatchLoaded = fileName.endsWith(".9.png");
                } catch (Exception e) {
                    String fileName = file.getLastPathSegment();
                    // Without a display name, a file URI can still be judged by its last path
                    // segment; any other scheme counts as a plain image and the user is told so.
                    if (file.getScheme().equalsIgnoreCase("file")) {
                        // File URI - ok
                        m9PatchLoaded = fileName.endsWith(".9.png");
                    } else {
                        m9PatchLoaded = false;
                        Log.e(TAG, "Error getting display name for content", e);
                        new AlertDialog.Builder(mContext)
                                .setTitle(R.string.menu_load)
                                .setMessage(R.string.error_unknown_name)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                } finally {
                    if (myCursor != null) myCursor.close();
                }
                // The flag tells NinePatch whether the image carries the one-pixel border of a
                // nine-patch.
                mNinePatch = new NinePatch(image, m9PatchLoaded);
                showImage();
                // sortRegions also builds the region views, so it must follow the creation of
                // mNinePatch.
                sortRegions();

                Log.v(TAG, "Regions added: (" + mNinePatch.mXRegions.size() + ","
                        + mNinePatch.mYRegions.size() + ")");

                Log.v(TAG, "Regions added: " + mRegionViews.size());

                supportInvalidateOptionsMenu();
                // A fresh load starts clean, so back leaves without a warning until something is
                // edited.
                mUnsavedChanges = false;
            }
        } catch (FileNotFoundException e) {
            Toast.makeText(mContext, R.string.error_file, Toast.LENGTH_LONG).show();
        } catch (OutOfMemoryError e) {
            Toast.makeText(this, R.string.error_image_too_large, Toast.LENGTH_LONG).show();
            Log.e(TAG, "Out of memory loading image", e);
        }
    }

    private void showImage() {
        BitmapDrawable dr = new BitmapDrawable(this.getResources(), mNinePatch.mImage);
        // Keeps pixels sharp when zoomed so the one-pixel borders stay visible.
        dr.setFilterBitmap(false); // No interpolation
        mImage.setImageDrawable(dr);
        // Tells the attacher the drawable changed so it recomputes its matrix for the new image
        // size.
        mImageAttacher.update();
    }

    /**
     * Replaces the last extension when its dot comes after the last slash. Otherwise the name is
     * returned unchanged with nothing appended. Every trailing ".9" is stripped first, so
     * "/sd/a.9.png" becomes "/sd/a" and then "/sd/a.9.png" or "/sd/a.png".
     */
    private StringBuilder cleanFileName(StringBuilder fileName, boolean is9Patch) {
        // Remove filename extensions if any
        int p = fileName.lastIndexOf("/");
        int e = fileName.lastIndexOf(".");
        // The dot must fall after the last slash so a dot in a folder name is not taken for an
        // extension.
        if (e != -1 && e > p) {
            fileName.delete(e, fileName.length());
            // Remove any .9.9s
            int l = fileName.length();
            // The length check keeps substring from a negative index on names shorter than two
            // characters.
            while (l >= 2 && fileName.substring(l - 2).equals(".9")) {
                fileName.delete(l - 2, l);
                l = fileName.length();
            }
            fileName.append((is9Patch) ? ".9.png" : ".png");
        }
        return fileName;
    }

    public void sortRegions() {
        sortRegions(mNinePatch.mXRegions);
        sortRegions(mNinePatch.mYRegions);
        createRegions();
    }

    private void sortRegions(LinkedList<NinePatch.Region> r) {
        Collections.sort(r, new Comparator<NinePatch.Region>() {
            @Override
            public int compare(NinePatch.Region lhs, NinePatch.Region rhs) {
                // Orders regions by their start; ties keep their order because Collections.sort is
                // stable.
                return lhs.mLowerBound - rhs.mLowerBound;
            }
        });

        NinePatch.Region last = null;
        // The loop walks a copy so regions can be removed from the real list while iterating.
        for (NinePatch.Region cr : ((LinkedList<NinePatch.Region>) r.clone())) {
            // For example (2,5),(4,8),(7,3),(10,12) sorts to (2,5),(4,8),(7,3),(10,12); (4,8)
            // merges into (2,8), (7,3) is dropped as inverted, and (10,12) stays, leaving
            // (2,8),(10,12).
            if (cr.mLowerBound > cr.mUpperBound) {
                // Remove invalid region
                r.remove(cr);
                Log.v(TAG, "Removing region: (" + cr.mLowerBound + "," + cr.mUpperBound + ")");
            } else if (last != null && cr.mLowerBound <= last.mUpperBound) {
                // Merge regions
                Log.v(TAG, "Merging regions: (" + last.mLowerBound + "," + last.mUpperBound + ")&("
                        + cr.mLowerBound + "," + cr.mUpperBound + ")");
                last.mUpperBound = Math.max(last.mUpperBound, cr.mUpperBound);
                r.remove(cr);
            } else {
                last = cr;
            }
        }
    }
    
    private String getSavePath(int saveStyle) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        StringBuilder savePath = new StringBuilder();
        savePath.append(prefs.getString("preference_save_folder",
                Environment.getExternalStorageDirectory().getPath()));
        // Ensures exactly one separator before the file name is appended; an empty folder is the
        // root.
        if (savePath.length() == 0 || savePath.charAt(savePath.length() - 1) != '/')
            savePath.append('/');
        // Get previous file name
        if (mLoadedResource.getScheme().equalsIgnoreCase("file")) {
            // File URIs name the file directly; content URIs need the data column lookup below.
            savePath.append(mLoadedResource.getLastPathSegment());
        } else {
            Cursor myCursor = null;
            try {
                myCursor = getContentResolver().query(mLoadedResource,
                        new String[] {
                            MediaStore.MediaColumns.DATA
                        },
                        null,
                        null,
                        null);
                myCursor.moveToFirst();
                File f = new File(myCursor.getString(0));
                savePath.append(f.getName());
            } catch (Exception error) {
            } finally {
                if (myCursor != null) myCursor.close();
            }
        }

        // A plain image gets ".9.png" so the default name marks it as a nine-patch; e.g.
        // "/sdcard/pic.png" becomes "/sdcard/pic.9.png".
        if (!m9PatchLoaded) {
            int p = savePath.lastIndexOf(".");
            if (p != -1) {
                savePath.delete(p, savePath.length());
            }
            savePath.append(".9.png");
        }
        // Style 0 turns "/sdcard/pic.9.png" into "/sdcard/pic.png"; styles 1 and 2 keep
        // "/sdcard/pic.9.png".
        cleanFileName(savePath, saveStyle != 0);
        
        return savePath.toString();
    }
    
	@SuppressLint("NewApi")
	private void doSave(final int saveStyle) {
		if(mNinePatch != null) {

		String savePath = getSavePath(saveStyle);

		
		final String ext;
		// Only the raw save drops the ".9" suffix, as a plain image is not a nine-patch.
		if(saveStyle == 0) {
			ext = ".png";
		} else {
			ext = ".9.png";
		}
		int title = 0;
		switch(saveStyle) {
		case 0:
			title = R.string.message_save_title_raw;
			break;
		case 1:
			title = R.string.message_save_title_uncompiled;
			break;
		case 2:
			title = R.string.message_save_title_patch;
			break;
		}
		// Honeycomb and above use a save fragment for this
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	FileSaveFragment fsf = FileSaveFragment.newInstance(ext, android.R.string.ok, android.R.string.cancel, title, R.string.preference_title_save_folder, R.drawable.ic_launcher);
	    	// The default path is stripped of every ".png" and ".9" ending, because the dialog
	    	// returns a bare name and onConfirmSave appends ext.
	    	if(savePath.endsWith(".9.png")) savePath = savePath.substring(0, savePath.length() - 6);
	    	else if(savePath.endsWith(".png")) savePath = savePath.substring(0, savePath.length() - 4);
	    	while(savePath.endsWith(".9")) savePath = savePath.substring(0, savePath.length() - 2);
	    	fsf.setDirectory(new File(savePath));
	    	fsf.setCallbacks(new FileSaveFragment.Callbacks() {
				@Override
				public boolean onCanSave(String folder, String name) {
					boolean ok = true;
					// Check the sd card is mounted
			    	File sd = Environment.getExternalStorageDirectory();
			    	// Saving is refused when no external storage directory is available.
			    	if(sd == null) {
			    		Toast.makeText(EditorActivity.this, R.string.error_file_save, Toast.LENGTH_LONG).show();
			    		ok = false;
			    	}
			    	return ok;
				}
				@Override
				public void onConfirmSave(String folder, String name) {
					File f = new File(folder, name + ext);
					// The overwrite prompt is still shown when the chosen file already exists.
					saveImage(saveStyle, f.getAbsolutePath(), true);
				}
	    	});
	    	fsf.show(getFragmentManager(), "SaveDialog");
		} else {
			final EditText in = new EditText(this);
			// Older versions edit the full default path, extension included, in a plain text
			// field.
			in.setText(savePath);

			AlertDialog.Builder alert = new AlertDialog.Builder(this)
					.setMessage(R.string.message_save).setView(in)
					.setTitle(title)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Save with user specified filename
									saveImage(saveStyle, in.getText().toString(), true);
								}
							});

			alert.show();
		}
		}
    }        	


	private void saveImage(int saveStyle, String fileName, boolean promptOverwrite) {
		try {
			File file = new File(fileName);

			// Create any folders required
			File folder = file.getParentFile();
			// Missing parent folders are created first so createNewFile does not fail on them.
			if(folder != null && !folder.exists()) {
				if(!folder.mkdirs()) {
					throw new IOException("Unable to create folder.");
				}
			}

			// createNewFile returns false when the file already exists, which is the only case
			// that needs an overwrite decision.
			if (!file.createNewFile()) {
				if(promptOverwrite) {
					// Show overwrite dialog
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
					
					alert.setTitle(R.string.menu_save);
					alert.setMessage(R.string.message_save_overwrite);
					alert.setNegativeButton(android.R.string.cancel, null);
					alert.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The worker gets exists set to true, so it deletes the old file
								// before writing and reports an update.
								saveImage(saveStyle, file, true);
							}
					});

					alert.show();
				} else {
					// Save without prompting
					saveImage(saveStyle, file, true);
				}
			} else {
				// A newly created empty file needs no delete, so the worker reports it as created.
				saveImage(saveStyle, file, false);
			}

		} catch (IOException e) {
			// Could not create file
			Toast.makeText(mContext, "Error creating file: " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
			Log.e(TAG, "Error creating file", e);
		}
	}

	/**
	 * Encodes off the UI thread. Looper.prepare lets this thread show Toasts, and Looper.loop
	 * keeps it running so they display, until the long toast has come and gone.
	 */
	private void saveImage(final int saveStyle, final File file, final boolean exists) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					// Write file
					if(exists) file.delete();
					mNinePatch.saveToFile(file, saveStyle);
					// Only styles 1 and 2 clear the unsaved flag; a raw save leaves the back-press
					// warning active.
					if(saveStyle != 0) {
						mUnsavedChanges = false;
					}
					Toast.makeText(mContext,
							((exists) ? "File updated: " : "File created: ")
									+ file.getAbsolutePath(), Toast.LENGTH_LONG)
							.show();
				} catch (IOException e) {
					// Could not write file
					Log.e(TAG, "Error creating file", e);
					Toast.makeText(mContext, "Error writing file: " + e.getMessage(),
							Toast.LENGTH_LONG).show();
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "Error creating file", e);
					Toast.makeText(mContext, R.string.error_image_too_large,
							Toast.LENGTH_LONG).show();
				}
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Quitting the looper ends loop() below and lets the thread finish about
						// five seconds after the save.
						Looper.myLooper().quit();
					}
				}, 5000);
				Looper.loop();
			}
		});
		t.start();
	}
}
