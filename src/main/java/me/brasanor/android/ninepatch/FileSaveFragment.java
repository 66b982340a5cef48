/*
 * Lets the user walk through folders and type a file name, then reports the choice through
 * Callbacks. setDirectory and setCallbacks are called before the dialog is shown. onCreateDialog
 * builds the folder label, the folder list and the name row, then fills them through showFolder,
 * which is also the only way the list changes folder. The OK handler is attached in onStart and
 * reads the shared mFolder, which each list click replaces.
 */
package me.brasanor.android.ninepatch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Dialog that picks a folder and a file name to save to. The folder is moved through by its
 * subfolders and "..", and OK hands the folder and the name, without extension, to the callbacks.
 */
@SuppressLint("NewApi")
public class FileSaveFragment extends DialogFragment {

    /**
     * Both methods get the shown folder's absolute path and the name exactly as typed, which may
     * be empty; onConfirmSave is called only after onCanSave returned true.
     */
    public interface Callbacks {
        /**
         * Tells whether the file may be saved. The dialog stays open when it may not.
         */
        boolean onCanSave(String folder, String name);

        /**
         * Called just before the dialog dismisses itself.
         */
        void onConfirmSave(String folder, String name);
    }

    /**
     * List entry that climbs to the parent folder; it is added only when the shown folder has a
     * parent.
     */
    private static final String PARENT = "..";

    /**
     * setDirectory must give this a value before the dialog is created, since the OK handler calls
     * getAbsolutePath on it.
     */
    File mFolder;
    /**
     * Put into the name field when the dialog is built; stays empty when setDirectory got an
     * existing folder.
     */
    String mName = "";
    Callbacks mCallbacks;
    TextView mFolderText;
    EditText mNameText;
    ArrayAdapter<String> mFolders;

    /**
     * The extension text and resource ids go into the arguments Bundle, so onCreateDialog reads
     * them back and they are kept when the framework re-creates the fragment.
     */
    public static FileSaveFragment newInstance(String ext, int okRes, int cancelRes, int titleRes,
            int hintRes, int iconRes) {
        FileSaveFragment fragment = new FileSaveFragment();
        Bundle args = new Bundle();
        args.putString("ext", ext);
        args.putInt("ok", okRes);
        args.putInt("cancel", cancelRes);
        args.putInt("title", titleRes);
        args.putInt("hint", hintRes);
        args.putInt("icon", iconRes);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An existing folder is opened as it is; any other path gives its parent folder and its name
     * as the proposed file name.
     */
    public void setDirectory(File directory) {
        // isDirectory is also false for a path that does not exist yet, so a new file path is
        // split too: a/b/button gives the absolute form of a/b as folder and button as name.
        if (directory.isDirectory()) {
            mFolder = directory;
        } else {
            // Making the path absolute first gives a bare name such as button the working folder
            // as parent instead of null.
            mFolder = directory.getAbsoluteFile().getParentFile();
            mName = directory.getName();
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        mFolderText = new TextView(getActivity());
        layout.addView(mFolderText);
        ListView list = new ListView(getActivity());
        mFolders = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1);
        list.setAdapter(mFolders);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = mFolders.getItem(position);
                // At the root the parent is null, and showFolder then leaves folder and list as
                // they were.
                showFolder(PARENT.equals(item) ? mFolder.getParentFile() : new File(mFolder, item));
            }
        });
        // Zero height with weight 1 lets the list take only the space left over, so the name row
        // below stays on screen.
        layout.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout nameRow = new LinearLayout(getActivity());
        mNameText = new EditText(getActivity());
        mNameText.setSingleLine();
        mNameText.setHint(args.getInt("hint"));
        mNameText.setText(mName);
        nameRow.addView(mNameText, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView ext = new TextView(getActivity());
        ext.setText(args.getString("ext"));
        nameRow.addView(ext);
        layout.addView(nameRow);

        // Runs after mFolderText and mFolders exist, since showFolder writes to both.
        showFolder(mFolder);
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title"))
                .setIcon(args.getInt("icon"))
                .setView(layout)
                .setPositiveButton(args.getInt("ok"), null)
                .setNegativeButton(args.getInt("cancel"), null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here so that OK can leave the dialog open when saving is refused
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String folder = mFolder.getAbsolutePath();
                        String name = mNameText.getText().toString();
                        // A refusal keeps the dialog open with the typed name, so the user can
                        // change it and press OK again.
                        if (mCallbacks.onCanSave(folder, name)) {
                            mCallbacks.onConfirmSave(folder, name);
                            dismiss();
                        }
                    }
                });
    }

    /**
     * Lists only subfolders, sorted, with ".." first when the folder has a parent; a null folder
     * is ignored, and one whose listFiles gives null shows just "..".
     */
    private void showFolder(File folder) {
        if (folder == null) {
            return;
        }
        mFolder = folder;
        mFolderText.setText(folder.getAbsolutePath());
        ArrayList<String> names = new ArrayList<String>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    names.add(f.getName());
                }
            }
        }
        // Natural String order is case-sensitive, so B sorts before a.
        Collections.sort(names);
        if (folder.getParentFile() != null) {
            names.add(0, PARENT);
        }
        mFolders.clear();
        mFolders.addAll(names);
    }
}
