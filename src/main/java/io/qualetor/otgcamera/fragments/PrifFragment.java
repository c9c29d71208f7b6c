/*
 * Lists recorded videos kept under the public Movies directory in three folders (main, Deleted and
 * Archive), where each recording is a pair of files: name.metadata and name.mp4. On onStart, once
 * write permission is granted, initializeListViews reads every folder from disk into a
 * VideoFolder, binds one adapter per folder over its filtered list, and opens the main page. The
 * search box and the duration spinner set two filter fields, and filterRecordings rebuilds only
 * the current folder's filtered list from its full list. Delete, rename and restore move or remove
 * the file pairs on disk through renameItem and deleteItem, then update the in-memory lists to
 * match. The latest dialog is kept in mCurrentOnScreenDialog so it can be cancelled when the
 * fragment is hidden.
 */
package io.qualetor.otgcamera.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.util.Session;
import io.qualetor.otgcamera.video.VideoMetadata;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Relies on MainActivity.FragmentBase for popFragment, pushFragment, runOnUiThread and the
 * write-permission helpers that it calls.
 */
public class PrifFragment extends MainActivity.FragmentBase {
    private Spinner mDurationSpinner;
    /**
     * Minimum durations in seconds, index for index with the spinner labels, parsed from a string
     * resource in onCreateView.
     */
    private float[] mTimeSelectionThresholds;
    private EditText mSearchText;
    /**
     * Search text, lowercased; when empty, names are not filtered.
     */
    private String mCurrentTextFilter = "";
    /**
     * Minimum running time in seconds taken from the spinner; 0 keeps every recording whose
     * running time is not negative.
     */
    private float mCurrentTimeSelectionThreshold = 0.0f;
    /**
     * Loaded from Session in onResume and used only to choose which spinner entry to preselect.
     */
    private float mSavedTimeSelectionThreshold = 0.0f;
    LinearLayout mBottomBarTrashLayout;
    private LinearLayout mBottomBarArchiveLayout;
    private LinearLayout mBottomBarClearTrashLayout;
    /**
     * Root folder for recordings; the Deleted and Archive folders below are subdirectories of it,
     * and each holds name.metadata plus name.mp4 pairs.
     */
    private final String mVideoDirectory =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + "OTGCamera";
    private final String mDeletedVideoDirectory = mVideoDirectory + File.separator + "Deleted";
    private final String mArchiveVideoDirectory = mVideoDirectory + File.separator + "Archive";
    /**
     * Second back button, which onConfigurationChanged shows in landscape and hides in portrait.
     */
    View rightBackBtn = null;

    /**
     * Callbacks from the buttons in a list cell; the adapter passes itself so the handler can
     * remove the item from the visible list.
     */
    static interface ItemAction
    {
        void onDeleteItem(VideoMetadataAdapter adapter, VideoMetadata selectedItem);
        void onRenameItem(VideoMetadataAdapter adapter, VideoMetadata selectedItem);
        void onUndeleteItem(VideoMetadataAdapter adapter, VideoMetadata selectedItem);
    };

    /**
     * Builds recording_list_item cells for one folder; the -1 layout id given to the superclass is
     * never used, because getView inflates the cell itself.
     */
    static class VideoMetadataAdapter extends ArrayAdapter<VideoMetadata>
    {
        private Context mContext;
        private LayoutInflater mInflater;
        private ItemAction mItemAction;
        /**
         * Folder this adapter shows; it decides which cell buttons are visible and which directory
         * the item actions work on.
         */
        private Folder mFolder;

        VideoMetadataAdapter(Context context, ArrayList<VideoMetadata> objects,
                             ItemAction itemAction, Folder folder)
        {
            super(context, -1, objects);
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemAction = itemAction;
            mFolder = folder;
        }

        Folder getFolder()
        {
            return mFolder;
        }

        @Override
        public @NonNull View getView(final int position, @Nullable View convertView, @Nullable ViewGroup parent) {
            View cellView = convertView;
            if (cellView == null) {
                cellView = mInflater.inflate(R.layout.recording_list_item, parent, false);
            }
            final VideoMetadata metadata = getItem(position);
            // Rounds to the nearest second by adding half a second first: 90.6 s is 90,600,000,000
            // ns, plus 500,000,000 gives 91,100,000,000, and dividing by 10^9 gives 91, shown as 1
            // min 31 s.
            long roundedDurationInSeconds = (metadata.mRunningTimeInNs + 500000000) / 1000000000;
            // Frames per second, rounded, from the average interval between frames
            long frameRate = 0;
            // N frames have N−1 intervals, so at least two frames are needed; otherwise the rate
            // stays 0. Example: 9,966,666,667 ns over 300 frames gives an interval of 33,333,333
            // ns, and (10^9 + 16,666,666) / 33,333,333 = 30 fps.
            if (metadata.mNumberOfFrames >= 2) {
                long intervalInNs = (metadata.mRunningTimeInNs / (metadata.mNumberOfFrames - 1));
                frameRate = (1000000000 + intervalInNs / 2) / intervalInNs;
            }

            {
                final TextView nameTextView = (TextView) cellView.findViewById(R.id.recording_list_name);
                nameTextView.setText(metadata.mName);
                final TextView subtitleTextView = (TextView) cellView.findViewById(R.id.recording_list_subtitle);
                // Uses the two-camera wording when there is more than one camera frame format, and
                // formats the date in full style with the US locale whatever the device locale is.
                subtitleTextView.setText(mContext.getString(R.string.recording_list_subtitle_template,
                        mContext.getString(metadata.mCameraFrameFormats.length > 1 ?
                                R.string.recording_list_two_cameras : R.string.recording_list_single_camera),
                        SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.FULL, SimpleDateFormat.FULL,
                                Locale.US).format(metadata.mDateTimeTaken),
                        roundedDurationInSeconds / 60,
                        roundedDurationInSeconds % 60,
                        frameRate));
                // Kept in a variable because inside the anonymous listeners below, `this` means
                // the listener, not the adapter.
                final VideoMetadataAdapter adapter = this;
                // Listeners are attached again on every getView call, because a recycled cell must
                // report the position it now shows, not the one it was first built for.
                cellView.findViewById(R.id.recording_list_change_name).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mItemAction !=null) {
                            mItemAction.onRenameItem(adapter, getItem(position));
                        }
                    }
                });
                cellView.findViewById(R.id.recording_list_undelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mItemAction !=null) {
                            mItemAction.onUndeleteItem(adapter, getItem(position));
                        }
                    }
                });
                cellView.findViewById(R.id.recording_list_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mItemAction !=null) {
                            mItemAction.onDeleteItem(adapter, getItem(position));
                        }
                    }
                });

                // Rename is hidden only in Archive and restore appears only in Deleted; the delete
                // button stays visible in every folder, but onDeleteItem ignores archive items.
                cellView.findViewById(R.id.recording_list_change_name).setVisibility(
                        mFolder != Folder.archive ? View.VISIBLE : View.GONE);
                cellView.findViewById(R.id.recording_list_undelete).setVisibility(
                        mFolder == Folder.deleted ? View.VISIBLE : View.GONE);
            }
            return cellView;
        }
    };

    /**
     * Sorts newest first by mDateTimeTaken and breaks ties by name in ascending order.
     */
    Comparator<VideoMetadata> mSortMostRecentFirst = new Comparator<VideoMetadata>() {
        @Override
        public int compare(VideoMetadata o1, VideoMetadata o2) {
            int comp = -o1.mDateTimeTaken.compareTo(o2.mDateTimeTaken);
            return comp == 0 ? o1.mName.compareTo(o2.mName) : comp;
        }
    };

    /**
     * The state of one folder page: metadata is the full list read from disk, and filteredMetadata
     * is the subset the adapter wraps. filteredMetadata must be changed in place, never replaced,
     * because the adapter keeps a reference to that list object.
     */
    class VideoFolder
    {
        ListView listView;
        ArrayList<VideoMetadata> metadata = new ArrayList<>();
        ArrayList<VideoMetadata> filteredMetadata = new ArrayList<>();
        PrifFragment.VideoMetadataAdapter adapter;

        private VideoFolder() {}
    }
    /**
     * Always one of the three folders below and compared by identity; it chooses the page, the
     * back behaviour and which list filterRecordings rebuilds.
     */
    private VideoFolder mCurrentFolder;
    VideoFolder mNormalFolder;
    VideoFolder mDeletedFolder;
    private VideoFolder mArchiveFolder;
    private Toolbar mToolbar;
    enum Folder { normal, deleted, archive }
    /**
     * The dialog most recently shown; dismiss listeners set it back to null, and
     * onFragmentBecameInvisible cancels it.
     */
    AlertDialog mCurrentOnScreenDialog;

    @Override
    public void onResume() {
        super.onResume();
        // Uses exact float equality, so the spinner is preselected only when the saved value
        // equals one of the parsed thresholds; otherwise it keeps its current entry.
        mSavedTimeSelectionThreshold = new Session(getActivity()).getPRIFDuration();
        for (int i = 0; i < mTimeSelectionThresholds.length; i++) {
            if (mTimeSelectionThresholds[i] == mSavedTimeSelectionThreshold) {
                mDurationSpinner.setSelection(i);
            }
        }
        // Runs after onStart, so on first display it fills the main page once initializeListViews
        // has read the folders.
        filterRecordings();
    }

    /**
     * Same rule as the toolbar and right back buttons: from Deleted or Archive it returns to the
     * main page, and from the main page it leaves the fragment.
     */
    public void back(View view) {
        if (mCurrentFolder == mNormalFolder) {
            popFragment();
        } else {
            goToPage(Folder.normal);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape and portrait change the button; any other orientation value leaves it as
        // it was, and the first layout decides its state before any change.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rightBackBtn != null) {
                rightBackBtn.setVisibility(View.VISIBLE);
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rightBackBtn != null) {
                rightBackBtn.setVisibility(View.GONE);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // New folder objects are made each time the view is created; their lists are filled later
        // by initializeListViews.
        mCurrentFolder = mNormalFolder = new VideoFolder();
        mDeletedFolder = new VideoFolder();
        mArchiveFolder = new VideoFolder();
        View fragmentView = inflater.inflate(R.layout.fragment_prif_list, container, false);



        mToolbar = (Toolbar) fragmentView.findViewById(R.id.recording_list_toolbar);
        rightBackBtn = fragmentView.findViewById(R.id.rightBackBtn);
        rightBackBtn.setOnClickListener(view -> {
                if (mCurrentFolder == mNormalFolder) {
                    popFragment();
                } else {
                    goToPage(Folder.normal);
                }
        });


        mToolbar.setTitle("");
        mToolbar.setNavigationIcon(R.drawable.nav_back_arrow);
        mToolbar.setNavigationOnClickListener(view -> {
                if (mCurrentFolder == mNormalFolder) {
                    popFragment();
                } else {
                    goToPage(Folder.normal);
                }
        });

        {
            // The resource is a "/"-separated list of "label:seconds" entries; for example,
            // "All:0/Long:60" would give the labels All and Long with thresholds 0 and 60. Every
            // entry must contain ":", or keyValue[1] throws.
            String[] thresholds = getString(R.string.recording_list_time_selection_list_eify).split("/");
            String[] timeSelectionOptions = new String[thresholds.length];
            mTimeSelectionThresholds = new float[thresholds.length];
            for (int i = 0; i < thresholds.length; i++) {
                String[] keyValue = thresholds[i].split(":");
                timeSelectionOptions[i] = keyValue[0];
                mTimeSelectionThresholds[i] = Float.valueOf(keyValue[1]);
            }
            ArrayAdapter<String> adp = new ArrayAdapter<>(getContext(),
                    R.layout.recording_list_time_selection_spinner_item,
                    R.id.recording_list_time_selection_text,
                    timeSelectionOptions);
            mDurationSpinner = (Spinner) fragmentView.findViewById(R.id.recording_list_time_selection);
            mDurationSpinner.setAdapter(adp);
            mDurationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The same position indexes both the label array and the threshold array,
                    // which were filled in step.
                    mCurrentTimeSelectionThreshold = mTimeSelectionThresholds[position];
                    filterRecordings();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        mSearchText = (EditText) fragmentView.findViewById(R.id.recording_list_search_text);
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lowercased so the match in filterRecordings ignores case, since names are
                // lowercased there as well.
                mCurrentTextFilter = s.toString().toLowerCase();
                filterRecordings();
            }
        });
        fragmentView.findViewById(R.id.recording_list_search_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the text fires afterTextChanged, which resets the filter and rebuilds
                // the list.
                mSearchText.setText("");
                dismissVirtualKeyboard();
                mSearchText.clearFocus();
            }
        });

        // The three list views share one layout, and goToPage shows only the current one.
        mNormalFolder.listView = (ListView) fragmentView.findViewById(R.id.recording_list_list_view);
        mDeletedFolder.listView = (ListView) fragmentView.findViewById(R.id.recording_list_list_view_deleted);
        mArchiveFolder.listView = (ListView) fragmentView.findViewById(R.id.recording_list_list_view_archive);

        mBottomBarArchiveLayout =
                (LinearLayout) fragmentView.findViewById(R.id.recording_list_bottom_bar_archive_layout);
        mBottomBarTrashLayout = (LinearLayout) fragmentView.findViewById(R.id.recording_list_bottom_bar_trash_layout);
        mBottomBarClearTrashLayout =
                (LinearLayout) fragmentView.findViewById(R.id.recording_list_bottom_bar_clear_trash_layout);
        // The bar and its button both open Deleted; goToPage makes the bar visible only on the
        // main page when Deleted has items.
        mBottomBarTrashLayout.setOnClickListener(view -> goToPage(Folder.deleted));
        fragmentView.findViewById(R.id.recording_list_go_to_trash).setOnClickListener(
                view -> goToPage(Folder.deleted));
        mBottomBarArchiveLayout.setOnClickListener(view -> goToPage(Folder.archive));
        fragmentView.findViewById(R.id.recording_list_go_to_archive).setOnClickListener(
                view -> goToPage(Folder.archive));
        // Empties whichever of Archive or Deleted is on screen; on the main page it does nothing.
        View.OnClickListener clearTrashListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentFolder == mArchiveFolder) {
                    confirmAndClearTrash(Folder.archive);
                } else if (mCurrentFolder == mDeletedFolder) {
                    confirmAndClearTrash(Folder.deleted);
                }
            }
        };
        mBottomBarClearTrashLayout.setOnClickListener(clearTrashListener);
        fragmentView.findViewById(R.id.recording_list_clear_trash).setOnClickListener(clearTrashListener);

        return fragmentView;
    }

    private void clearFilter() {
        // The text watcher then rebuilds the current folder's filtered list; unlike the clear
        // button, this does not clear focus.
        mSearchText.setText("");
        dismissVirtualKeyboard();
    }

    /**
     * Any folder other than deleted or archive maps to the root directory.
     */
    final String getBaseDirectory(Folder folder)
    {
        switch (folder) {
            case deleted:
                return mDeletedVideoDirectory;
            case archive:
                return mArchiveVideoDirectory;
            default:
                return mVideoDirectory;
        }
    }

    /**
     * Moves the metadata and video pair from currentDir/currentName to newDir/newName, creating
     * newDir if needed. It returns false without changing anything when the name is invalid,
     * newDir cannot be made or is a plain file, or either target file exists. Same name with
     * different directories moves a recording between folders; same name and same directory always
     * fails, because the targets already exist.
     */
    final boolean renameItem(String currentName, String newName, String currentDir, String newDir) {
        // A name must be non-empty, must hold no "/", and must not start with ".".
        if (newName.isEmpty() || newName.contains("/") || newName.startsWith(".")) {
            return false;
        }

        File currentMetadataFile = new File(currentDir, currentName + ".metadata");
        File currentVideoFile = new File(currentDir, currentName + ".mp4");
        {
            File newDirFile = new File(newDir);
            if (!newDirFile.exists()) {
                if (!newDirFile.mkdirs()) {
                    return false;
                }
            } else if (!newDirFile.isDirectory()) {
                return false;
            }
        }
        File newMetadataFile = new File(newDir, newName + ".metadata");
        File newVideoFile = new File(newDir, newName + ".mp4");
        if (newMetadataFile.exists() || newVideoFile.exists()) {
            return false;
        }

        // The metadata file is moved first; if the video then fails to move, the metadata is moved
        // back so the two files stay together.
        if (!currentMetadataFile.renameTo(newMetadataFile)) {
            return false;
        }
        if (!currentVideoFile.renameTo(newVideoFile)) {
            newMetadataFile.renameTo(currentMetadataFile);
            return false;
        }
        return true;
    }

    final boolean deleteItem(String name, String directory) {
        File metadataFile = new File(directory, name + ".metadata");
        File videoFile = new File(directory, name + ".mp4");
        // Short-circuits, so the video is deleted only after the metadata deletion succeeds; true
        // means both files are gone.
        return metadataFile.delete() && videoFile.delete();
    }

    /**
     * Reads all three folders from disk, then builds one ItemAction and one click listener shared
     * by all three adapters, and opens the main page.
     */
    private void initializeListViews()
    {
        readMetadata();

        final PrifFragment thisFragment = this;
        ItemAction itemAction = new ItemAction() {
            @Override
            public void onDeleteItem(VideoMetadataAdapter adapter, VideoMetadata selectedItem) {
                // Archive items cannot be deleted from here.
                if (adapter.getFolder() == Folder.archive) {
                    return;
                }
                // The message depends on the folder: Deleted warns about permanent deletion, and
                // the main folder asks about moving the recording to the trash.
                mCurrentOnScreenDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.recording_list_delete_confirmation_title)
                        .setMessage(getString(
                                adapter.getFolder() == Folder.deleted
                                        ? R.string.recording_list_permanently_delete_confirmation
                                        : R.string.recording_list_delete_confirmation,
                                selectedItem.mName))
                        .setPositiveButton(R.string.general_yes,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    if (adapter.getFolder() == Folder.deleted) {
                                        // Removes from the full list, and through the adapter from
                                        // the filtered list it wraps, only when both files were
                                        // deleted.
                                        if (deleteItem(selectedItem.mName,
                                                getBaseDirectory(Folder.deleted))) {
                                            mDeletedFolder.metadata.remove(selectedItem);
                                            adapter.remove(selectedItem);
                                        }
                                    } else if (renameItem(selectedItem.mName, selectedItem.mName,
                                            getBaseDirectory(Folder.normal),
                                            getBaseDirectory(Folder.deleted))) {
                                        // Reached only from the main folder: the pair moved into
                                        // Deleted under the same name, so the item changes lists,
                                        // Deleted is re-sorted, and the trash shortcut is shown
                                        // because Deleted is no longer empty.
                                        mNormalFolder.metadata.remove(selectedItem);
                                        adapter.remove(selectedItem);
                                        mDeletedFolder.metadata.add(selectedItem);
                                        Collections.sort(mDeletedFolder.metadata, mSortMostRecentFirst);
                                        mBottomBarTrashLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        // The move failed, for example because Deleted already
                                        // holds a recording with this name, so the user is offered
                                        // permanent deletion from the main folder instead.
                                        mCurrentOnScreenDialog = new AlertDialog.Builder(getActivity())
                                                .setTitle(
                                                        R.string.recording_list_delete_confirmation_title)
                                                .setMessage(getString(
                                                        R.string.recording_list_permanently_delete_because_of_name_conflict,
                                                        selectedItem.mName))
                                                .setPositiveButton(
                                                        R.string.general_yes,
                                                        (conflictDialog, conflictWhich) -> {
                                                            if (deleteItem(selectedItem.mName,
                                                                    getBaseDirectory(Folder.normal))) {
                                                                mNormalFolder.metadata.remove(selectedItem);
                                                                adapter.remove(selectedItem);
                                                            }
                                                        })
                                                .setNegativeButton(
                                                        R.string.general_no,
                                                        (conflictDialog, conflictWhich) -> dialog.cancel())
                                                .setOnDismissListener(conflictDialog -> mCurrentOnScreenDialog = null)
                                                .show();
                                    }
                                })
                        .setNegativeButton(R.string.general_no,
                                (dialog, which) -> dialog.cancel())
                        .setOnDismissListener(dialog -> mCurrentOnScreenDialog = null)
                        .show();

            }

            @Override
            public void onRenameItem(VideoMetadataAdapter adapter, VideoMetadata selectedItem) {
                // The text box is wrapped in a FrameLayout so that the margins from
                // dialog_box_input_padding take effect inside the dialog.
                final EditText editText = new EditText(getContext());
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setText(selectedItem.mName);
                int padding = getResources().getDimensionPixelSize(R.dimen.dialog_box_input_padding);
                FrameLayout.LayoutParams textBoxParams =
                        new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                textBoxParams.setMargins(padding, padding, padding, padding);
                FrameLayout container = new FrameLayout(getContext());
                container.addView(editText);
                editText.setLayoutParams(textBoxParams);

                mCurrentOnScreenDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.recording_list_rename_title)
                        .setView(container)
                        .setPositiveButton(R.string.general_ok, (dialog, which) -> {
                            dialog.dismiss();
                            // A rename stays inside the directory of the adapter's folder.
                            String baseDirectory = getBaseDirectory(adapter.getFolder());
                            String newName = editText.getText().toString();
                            boolean success = true;
                            int error = R.string.recording_list_error_renaming;
                            // Checks the same rules as renameItem up front to pick the message: an
                            // invalid name gets the general error, while a renameItem failure,
                            // including an unchanged name, gets the name-exists message.
                            if (newName.isEmpty() || newName.contains("/") || newName.startsWith(".")) {
                                success = false;
                            } else if (!renameItem(selectedItem.mName, newName,
                                    baseDirectory, baseDirectory)) {
                                success = false;
                                error = R.string.recording_list_error_video_exisist;
                            }
                            if (success) {
                                // Only the shared in-memory object is renamed; filterRecordings
                                // then rebuilds the current page so the cell shows the new name.
                                selectedItem.mName = newName;
                                filterRecordings();
                            } else {
                                mCurrentOnScreenDialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.recording_list_rename_title)
                                        .setMessage(error)
                                        .setNegativeButton(R.string.general_ok,
                                                (errorDialog, errorWhich) -> dialog.cancel())
                                        .setOnDismissListener(errorDialog -> mCurrentOnScreenDialog = null)
                                        .show();
                            }
                        })
                        .setNegativeButton(R.string.general_cancel,
                                (dialog, which) -> dialog.cancel())
                        .setOnDismissListener(dialog -> mCurrentOnScreenDialog = null)
                        .show();
            }

            @Override
            public void onUndeleteItem(VideoMetadataAdapter adapter, VideoMetadata selectedItem) {
                // Restore works only from Deleted.
                if (adapter.getFolder() != Folder.deleted) {
                    return;
                }
                // Moves the pair back to the root directory under the same name; it fails if a
                // recording with that name is already there.
                if (renameItem(selectedItem.mName, selectedItem.mName,
                        getBaseDirectory(Folder.deleted),
                        getBaseDirectory(Folder.normal))) {
                    mDeletedFolder.metadata.remove(selectedItem);
                    adapter.remove(selectedItem);
                    mNormalFolder.metadata.add(selectedItem);
                    Collections.sort(mNormalFolder.metadata, mSortMostRecentFirst);
                } else {
                    mCurrentOnScreenDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.recording_list_restore_title)
                            .setMessage(R.string.recording_list_restore_error)
                            .setPositiveButton(R.string.general_ok,
                                    (dialog, which) -> dialog.cancel())
                            .setOnDismissListener(dialog -> mCurrentOnScreenDialog = null)
                            .show();
                }
            }
        };

        // Plays <folder directory>/<name>.mp4 for the clicked item, taking the directory from the
        // adapter of the list that was clicked.
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                VideoMetadataAdapter adapter = (VideoMetadataAdapter) parent.getAdapter();
                final VideoMetadata metadata = adapter.getItem(position);
                if (metadata != null) {
                    PlaybackFragment fragment = new PlaybackFragment();
                    fragment.setVideoSource(thisFragment.getBaseDirectory(adapter.getFolder()) +
                            File.separator + metadata.mName + ".mp4", metadata);
                    thisFragment.pushFragment(fragment);
                }
            }
        };

        // Each adapter wraps its folder's filteredMetadata list, which filterRecordings refills in
        // place.
        mNormalFolder.adapter = new VideoMetadataAdapter(getContext(), mNormalFolder.filteredMetadata, itemAction, Folder.normal);
        mNormalFolder.listView.setAdapter(mNormalFolder.adapter);
        mNormalFolder.listView.setOnItemClickListener(listener);

        mDeletedFolder.adapter = new VideoMetadataAdapter(getContext(), mDeletedFolder.filteredMetadata, itemAction, Folder.deleted);
        mDeletedFolder.listView.setAdapter(mDeletedFolder.adapter);
        mDeletedFolder.listView.setOnItemClickListener(listener);

        mArchiveFolder.adapter = new VideoMetadataAdapter(getContext(), mArchiveFolder.filteredMetadata, itemAction, Folder.archive);
        mArchiveFolder.listView.setAdapter(mArchiveFolder.adapter);
        mArchiveFolder.listView.setOnItemClickListener(listener);

        goToPage(Folder.normal);
    }

    /**
     * Sets the current folder, its bottom bars and toolbar title, and shows only that folder's
     * list view.
     */
    private void goToPage(Folder folder) {
        switch (folder) {
            case normal:
                mCurrentFolder = mNormalFolder;
                mBottomBarArchiveLayout.setVisibility(View.VISIBLE);
                // On the main page the trash shortcut appears only when Deleted has at least one
                // recording.
                mBottomBarTrashLayout.setVisibility(mDeletedFolder.metadata.size() > 0 ? View.VISIBLE : View.GONE);
                mBottomBarClearTrashLayout.setVisibility(View.GONE);
                mToolbar.setTitle("");
                break;
            case deleted:
                mCurrentFolder = mDeletedFolder;
                mBottomBarArchiveLayout.setVisibility(View.GONE);
                mBottomBarTrashLayout.setVisibility(View.GONE);
                mBottomBarClearTrashLayout.setVisibility(View.VISIBLE);
                mToolbar.setTitle(R.string.recording_list_toolbar_deleted_title);
                break;
            case archive:
                mCurrentFolder = mArchiveFolder;
                mBottomBarArchiveLayout.setVisibility(View.GONE);
                mBottomBarTrashLayout.setVisibility(View.GONE);
                mBottomBarClearTrashLayout.setVisibility(View.VISIBLE);
                mToolbar.setTitle(R.string.recording_list_toolbar_archive);
                break;
        }
        for (VideoFolder folderItem : new VideoFolder[] {
                mNormalFolder, mDeletedFolder, mArchiveFolder }) {
            folderItem.listView.setVisibility(mCurrentFolder == folderItem ? View.VISIBLE : View.GONE);
        }
        // Drops the search text on each page change; the text watcher then rebuilds the new page's
        // list.
        clearFilter();
    }

    /**
     * Asks for confirmation, then deletes every recording in Archive or Deleted. Items whose files
     * cannot be deleted stay in the list.
     */
    private void confirmAndClearTrash(final Folder folder) {
        PrifFragment fragment = this;
        final VideoFolder videoFolder = folder == Folder.archive ? mArchiveFolder : mDeletedFolder;
        mCurrentOnScreenDialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.recording_list_clear_trash_confirmation)
                .setPositiveButton(R.string.general_yes,
                        (dialog, which) -> {
                            // The index advances only when a deletion fails, because remove(i)
                            // shifts the next item into slot i. Example: with [a, b, c], a is
                            // deleted and removed, so i stays 0 and now points at b; b fails, so i
                            // becomes 1; c is deleted; the list ends as [b].
                            for (int i = 0; i < videoFolder.metadata.size(); ) {
                                if (deleteItem(videoFolder.metadata.get(i).mName,
                                        getBaseDirectory(folder))) {
                                    videoFolder.metadata.remove(i);
                                } else {
                                    ++i;
                                }
                            }
                            // The current folder is the one just cleared, because the clear
                            // listener calls this only from that page.
                            fragment.filterRecordings();
                        })
                .setNegativeButton(R.string.general_no,
                        (dialog, which) -> dialog.cancel())
                .setOnDismissListener(dialog -> fragment.mCurrentOnScreenDialog = null)
                .show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without permission the lists are filled only after it is granted; if it is refused, the
        // fragment is popped on the UI thread.
        if (isWritePermissionGranted()) {
            initializeListViews();
        } else {
            PrifFragment fragment = this;
            askForWritePermission(() -> {
                        fragment.initializeListViews();
                    },  () -> {
                        runOnUiThread(() -> fragment.popFragment());
                    });
        }
    }

    private String [] listFilesByMask(String path, final String mask) {
        File dir = new File(path);
        // File.list returns null when the path is not a readable directory;
        // readMetadataFromDirectory handles that case as an empty folder.
        return dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith("." + mask);
            }
        });
    }

    private void readMetadata() {
        // Replaces the full lists; the adapters are not affected, because they wrap the
        // filteredMetadata lists.
        mNormalFolder.metadata = readMetadataFromDirectory(mVideoDirectory);
        mDeletedFolder.metadata = readMetadataFromDirectory(mDeletedVideoDirectory);
        mArchiveFolder.metadata = readMetadataFromDirectory(mArchiveVideoDirectory);
    }

    /**
     * Builds a sorted list from every readable pair in the directory; "clip1.metadata" gives the
     * name "clip1". A file is skipped when readFromFile fails or clip1.mp4 cannot be read.
     */
    private ArrayList<VideoMetadata> readMetadataFromDirectory(String directory) {
        String[] metadataFilenames = listFilesByMask(directory, "metadata");
        ArrayList<VideoMetadata> metadata = new ArrayList<>();
        if (metadataFilenames != null) {
            for (String metadataFilename : metadataFilenames) {
                VideoMetadata videoMetadata = new VideoMetadata();
                if (videoMetadata.readFromFile(directory + File.separator + metadataFilename)) {
                    videoMetadata.mName = metadataFilename.substring(0, metadataFilename.length() - ".metadata".length());
                    File videoFile = new File(directory,  videoMetadata.mName + ".mp4");
                    if (!videoFile.canRead()) {
                        continue;
                    }
                    metadata.add(videoMetadata);
                }
            }
        }
        Collections.sort(metadata, mSortMostRecentFirst);
        return metadata;
    }

    /**
     * Keeps a recording when its lowercased name contains the filter and its running time in
     * seconds is at least the threshold; a null name is dropped only when the filter is not empty.
     * Example: 45,000,000,000 ns is 45.0 s, so it is dropped when the threshold is 60.
     */
    private void filterRecordings(VideoFolder folder, String currentTextFilter, float currentTimeSelectionThreshold) {
        folder.filteredMetadata.clear();
        for (VideoMetadata videoMetadata : folder.metadata) {
            if (!currentTextFilter.isEmpty() &&
                    (videoMetadata.mName == null ||
                            !videoMetadata.mName.toLowerCase().contains(currentTextFilter))) {
                continue;
            }
            if (!(videoMetadata.mRunningTimeInNs / 1000000000.0f >= currentTimeSelectionThreshold)) {
                continue;
            }
            folder.filteredMetadata.add(videoMetadata);
        }
        // The adapter is null until initializeListViews has run; in that case only the list is
        // rebuilt.
        if (folder.adapter != null) {
            folder.adapter.notifyDataSetChanged();
        }
    }

    final void filterRecordings() {
        filterRecordings(mCurrentFolder, mCurrentTextFilter, mCurrentTimeSelectionThreshold);
    }

    private void dismissVirtualKeyboard() {
        // Does nothing when no view in the activity has focus.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onFragmentBecameInvisible() {
        super.onFragmentBecameInvisible();
        dismissVirtualKeyboard();
        // Cancels the latest tracked dialog so it does not stay open over another fragment.
        if (mCurrentOnScreenDialog != null) {
            mCurrentOnScreenDialog.cancel();
            mCurrentOnScreenDialog = null;
        }
    }


    @Override
    public boolean onBackPressed() {
        if (mCurrentFolder != mNormalFolder) {
            goToPage(Folder.normal);
            return true;
        }
        return false;
    }


    @Override
    public void onFragmentBecameVisible() {
        super.onFragmentBecameVisible();
        // Reloads only the current folder from disk, for example after returning from playback;
        // the other folders keep the lists they last read. It needs initializeListViews to have
        // run so that the current folder's adapter is not null.
        if (isWritePermissionGranted() && mCurrentFolder != null) {
            mCurrentFolder.metadata =
                    readMetadataFromDirectory(getBaseDirectory(mCurrentFolder.adapter.getFolder()));
            filterRecordings();
        }
    }
}
