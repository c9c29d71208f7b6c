/*
 * Shows the app's recordings in three lists, one for the normal folder and one each for its trash
 * and archive subfolders under the public Movies directory, with one list visible at a time. Each
 * VideoFolder keeps what was read from disk in metadata and the entries passing the name and
 * minimum-duration filters in filteredMetadata, which its adapter displays; filterRecordings
 * rebuilds that subset. Views are built in onCreateView, but lists are read and adapters created
 * in onStart once write permission is granted. goToPage then switches folders and resets filters.
 * Row buttons go to ItemActionHandler, which moves or deletes the .metadata/.mp4 pairs through
 * renameItem and deleteItem.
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
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.util.Session;
import io.qualetor.otgcamera.video.VideoMetadata;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class RecordingListFragment extends MainActivity.FragmentBase
{
    private LinearLayout mBottomBarArchiveLayout;
    /**
     * Package-visible so ItemActionHandler can show it after moving an item to the trash.
     */
    LinearLayout mBottomBarTrashLayout;
    private LinearLayout mBottomBarClearTrashLayout;
    private EditText mSearchText;
    private Spinner mDurationSpinner;
    private String mCurrentTextFilter = "";
    /**
     * Minimum running time, in seconds, for a recording to pass the filter; clearFilter resets it
     * to 0.
     */
    private float mCurrentTimeSelectionThreshold = 0;
    /**
     * Parsed in onCreateView from a string resource, with one threshold per spinner item at the
     * same index.
     */
    private float[] mTimeSelectionThresholds;
    private Toolbar mToolbar;

    enum Folder
    {
        normal, deleted, archive
    }

    class VideoFolder
    {
        /**
         * Every recording read from the folder, kept newest first.
         */
        ArrayList<VideoMetadata> metadata = new ArrayList<>();
        /**
         * Entries of metadata that pass the current filters. This exact list object is handed to
         * the adapter, so it is cleared and refilled in place, never replaced.
         */
        ArrayList<VideoMetadata> filteredMetadata = new ArrayList<>();
        VideoMetadataAdapter adapter;
        ListView listView;
    }

    /**
     * Normal recordings live directly in this folder, and the trash and archive are subfolders of
     * it. A recording moves between folders by renaming its two files.
     */
    private final String mVideoDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + "OTGCamera";
    private final String mDeletedVideoDirectory = mVideoDirectory + File.separator + "Deleted";
    private final String mArchiveVideoDirectory = mVideoDirectory + File.separator + "Archive";

    VideoFolder mNormalFolder;
    VideoFolder mDeletedFolder;
    VideoFolder mArchiveFolder;
    private VideoFolder mCurrentFolder;

    /**
     * The dialog currently shown, if any. Each dialog's dismiss listener sets it back to null, and
     * onFragmentBecameInvisible cancels it.
     */
    AlertDialog mCurrentOnScreenDialog;

    /**
     * Sorts the newest recording first. Equal timestamps fall back to ascending name, so two clips
     * taken at the same moment named b and a sort as a, b.
     */
    Comparator<VideoMetadata> mSortMostRecentFirst = (m1, m2) -> {
        int delta = -m1.mDateTimeTaken.compareTo(m2.mDateTimeTaken);
        if (delta == 0) {
            delta = m1.mName.compareTo(m2.mName);
        }
        return delta;
    };
    View rightBackBtn=null;

    /**
     * Shows the extra back button in landscape and hides it in portrait when the orientation
     * changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(rightBackBtn != null)
                rightBackBtn.setVisibility(View.VISIBLE);
        }else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            if(rightBackBtn != null)
                rightBackBtn.setVisibility(View.GONE);
        }
    }
    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState)
    {
        final RecordingListFragment fragment = this;

        // The folder objects are recreated with every view. Their lists stay empty until onStart
        // reads the disk.
        mCurrentFolder = mNormalFolder = new VideoFolder();
        mDeletedFolder = new VideoFolder();
        mArchiveFolder = new VideoFolder();

        View rootView = inflater.inflate(R.layout.fragment_recording_list, parent, false);

        mToolbar = (Toolbar) rootView.findViewById(R.id.recording_list_toolbar);
        rightBackBtn= rootView.findViewById(R.id.rightBackBtn);
        // Back from the trash or archive returns to the normal list; back from the normal list
        // leaves the fragment. The toolbar arrow below behaves the same.
        rightBackBtn.setOnClickListener(v -> {
            if (fragment.mCurrentFolder == fragment.mNormalFolder) {
                fragment.popFragment();
            } else {
                fragment.goToPage(Folder.normal);
            }
        });
        mToolbar.setTitle("");
        mToolbar.setNavigationIcon(R.drawable.nav_back_arrow);
        mToolbar.setNavigationOnClickListener(view -> {
            if (fragment.mCurrentFolder == fragment.mNormalFolder) {
                fragment.popFragment();
            } else {
                fragment.goToPage(Folder.normal);
            }
        });

        // Parsing format: 'Display1:SecondsAmount1/Display2:SecondsAmount2/...'.
        String[] thresholdsList = getString(R.string.recording_list_time_selection_list).split("/");
        // For example, a resource of "All:0/5 min:300" gives spinner labels All and 5 min with
        // thresholds 0 and 300 seconds. Every entry needs a colon, or parts[1] does not exist.
        String[] displayableThresholds = new String[thresholdsList.length];
        mTimeSelectionThresholds = new float[thresholdsList.length];
        for (int i = 0; i < thresholdsList.length; i++) {
            String[] parts = thresholdsList[i].split(":");
            displayableThresholds[i] = parts[0];
            mTimeSelectionThresholds[i] = Float.valueOf(parts[1]);
        }

        // Building list of thresholds for selection.
        ArrayAdapter<String> durationAdapter = new ArrayAdapter<String>(
                getContext(),
                R.layout.recording_list_time_selection_spinner_item,
                R.id.recording_list_time_selection_text,
                displayableThresholds);
        mDurationSpinner = (Spinner) rootView.findViewById(R.id.recording_list_time_selection);
        mDurationSpinner.setAdapter(durationAdapter);
        mDurationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int itemIndex, long id)
            {
                // The spinner position indexes straight into the parsed thresholds, then the
                // current folder is re-filtered.
                mCurrentTimeSelectionThreshold = mTimeSelectionThresholds[itemIndex];
                filterRecordings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        mSearchText = (EditText) rootView.findViewById(R.id.recording_list_search_text);
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // The name filter is lowercased here and compared against lowercased names in
                // filterRecordings, which makes the search case-insensitive.
                mCurrentTextFilter = editable.toString().toLowerCase();
                filterRecordings();
            }
        });

        // Clearing the text also fires afterTextChanged, which resets the name filter and
        // re-filters.
        rootView.findViewById(R.id.recording_list_search_clear).setOnClickListener(view -> {
            fragment.mSearchText.setText("");
            fragment.dismissVirtualKeyboard();
            fragment.mSearchText.clearFocus();
        });

        mNormalFolder.listView = (ListView) rootView.findViewById(R.id.recording_list_list_view);
        mDeletedFolder.listView = (ListView) rootView.findViewById(R.id.recording_list_list_view_deleted);
        mArchiveFolder.listView = (ListView) rootView.findViewById(R.id.recording_list_list_view_archive);

        // Register bottom bar activity.
        mBottomBarArchiveLayout = (LinearLayout) rootView.findViewById(R.id.recording_list_bottom_bar_archive_layout);
        mBottomBarTrashLayout = (LinearLayout) rootView.findViewById(R.id.recording_list_bottom_bar_trash_layout);
        mBottomBarClearTrashLayout = (LinearLayout) rootView.findViewById(R.id.recording_list_bottom_bar_clear_trash_layout);

        mBottomBarTrashLayout.setOnClickListener(view -> {
            fragment.goToPage(Folder.deleted);
        });

        rootView.findViewById(R.id.recording_list_go_to_trash).setOnClickListener(view -> {
            fragment.goToPage(Folder.deleted);
        });

        mBottomBarArchiveLayout.setOnClickListener(view -> {
            fragment.goToPage(Folder.archive);
        });

        rootView.findViewById(R.id.recording_list_go_to_archive).setOnClickListener(view -> {
            fragment.goToPage(Folder.archive);
        });

        // One listener serves both clear buttons. It acts only in the archive or the trash, the
        // two pages where goToPage shows the clear bar.
        View.OnClickListener clearTrashListener = view -> {
            if (fragment.mCurrentFolder == fragment.mArchiveFolder) {
                fragment.confirmAndClearTrash(Folder.archive);
            } else if (fragment.mCurrentFolder == fragment.mDeletedFolder) {
                fragment.confirmAndClearTrash(Folder.deleted);
            }
        };

        mBottomBarClearTrashLayout.setOnClickListener(clearTrashListener);
        rootView.findViewById(R.id.recording_list_clear_trash).setOnClickListener(clearTrashListener);

        return rootView;
    }

    /**
     * Resets both filters in the widgets and in the fields, then re-filters the current folder.
     * The explicit assignments make the reset hold even when changing a widget fires no listener,
     * such as a spinner already at index 0.
     */
    private void clearFilter()
    {
        mSearchText.setText("");
        dismissVirtualKeyboard();
        mSearchText.clearFocus();
        mDurationSpinner.setSelection(0);
        mCurrentTextFilter = "";
        mCurrentTimeSelectionThreshold = 0;
        filterRecordings();
    }

    /**
     * Any folder other than deleted or archive maps to the normal directory.
     */
    final String getBaseDirectory(Folder folder)
    {
        switch (folder) {
            case deleted:
                return mDeletedVideoDirectory;
            case archive:
                return mArchiveVideoDirectory;
            case normal:
            default:
                return mVideoDirectory;
        }
    }

    /**
     * Moves a recording's .metadata and .mp4 files from one name and directory to another,
     * creating the target directory when needed; it returns true only when both files moved. Names
     * that are empty, contain a slash or start with a dot are refused. Nothing is overwritten: if
     * either target file exists, it returns false before any file is touched.
     */
    final boolean renameItem(String oldFilename, String newFilename, String baseDirectoryOld, String baseDirectoryNew)
    {
        // Check if the filename is valid.
        if (newFilename.isEmpty() || newFilename.contains("/") || newFilename.startsWith(".")) {
            return false;
        }

        // Check for the existence of one of the files and create the directory if necessary.
        File oldMetadataFile = new File(baseDirectoryOld, oldFilename + ".metadata");
        File oldVideoFile = new File(baseDirectoryOld, oldFilename + ".mp4");
        File newDirectoryFile = new File(baseDirectoryNew);

        if (!newDirectoryFile.exists()) {
            if (!newDirectoryFile.mkdirs()) {
                return false;
            }
        } else if (!newDirectoryFile.isDirectory()) {
            return false;
        }

        File newMetadataFile = new File(baseDirectoryNew, newFilename + ".metadata");
        File newVideoFile = new File(baseDirectoryNew, newFilename + ".mp4");

        if (newMetadataFile.exists() || newVideoFile.exists()) {
            return false;
        }

        // Do the rename.
        if (oldMetadataFile.renameTo(newMetadataFile)) {
            if (oldVideoFile.renameTo(newVideoFile)) {
                return true;
            }
            // This should never happen, but if it does, fix the situation.
            newMetadataFile.renameTo(oldMetadataFile);
        }
        return false;
    }

    /**
     * Deletes the metadata file, then the video. Because of &&, the video is deleted only when the
     * metadata file was, and true means both are gone.
     */
    final boolean deleteItem(String filename, String baseDirectory)
    {
        File metadataFile = new File(baseDirectory, filename + ".metadata");
        File videoFile = new File(baseDirectory, filename + ".mp4");
        return metadataFile.delete() && videoFile.delete();
    }

    /**
     * Reads all three folders from disk and gives each list view a fresh adapter over its
     * filteredMetadata. All three share one click handler and one ItemActionHandler. Ends on the
     * normal page, whose filter reset fills its visible list.
     */
    private void initializeListViews()
    {
        readMetadata();
        final RecordingListFragment fragment = this;
        final ItemActionHandler actionHandler = new ItemActionHandler(this);

        // A tap opens playback of that row's .mp4. The path is built from the folder tagged on the
        // tapped list's adapter.
        AdapterView.OnItemClickListener clickHandler = (adapterView, view, fileIndex, id) -> {
            VideoMetadataAdapter adapter = (VideoMetadataAdapter) adapterView.getAdapter();
            VideoMetadata metadata = adapter.getItem(fileIndex);
            if (metadata != null) {
                PlaybackFragment playback = new PlaybackFragment();
                playback.setVideoSource(
                        fragment.getBaseDirectory(adapter.getFolder()) + File.separator + metadata.mName + ".mp4",
                        metadata);
                fragment.pushFragment(playback);
            }
        };

        mNormalFolder.adapter = new VideoMetadataAdapter(getContext(), mNormalFolder.filteredMetadata, actionHandler, Folder.normal);
        mNormalFolder.listView.setAdapter(mNormalFolder.adapter);
        mNormalFolder.listView.setOnItemClickListener(clickHandler);
        mDeletedFolder.adapter = new VideoMetadataAdapter(getContext(), mDeletedFolder.filteredMetadata, actionHandler, Folder.deleted);
        mDeletedFolder.listView.setAdapter(mDeletedFolder.adapter);
        mDeletedFolder.listView.setOnItemClickListener(clickHandler);
        mArchiveFolder.adapter = new VideoMetadataAdapter(getContext(), mArchiveFolder.filteredMetadata, actionHandler, Folder.archive);
        mArchiveFolder.listView.setAdapter(mArchiveFolder.adapter);
        mArchiveFolder.listView.setOnItemClickListener(clickHandler);

        goToPage(Folder.normal);
    }

    /**
     * Makes one folder current: sets the bottom bar and toolbar title for it, shows only its list
     * view, and clears the filters, which also refills the new folder's visible list. On the
     * normal page, the trash shortcut appears only when the trash holds at least one recording.
     */
    private void goToPage(Folder folder)
    {
        switch (folder) {
            case archive:
                mCurrentFolder = mArchiveFolder;
                mBottomBarArchiveLayout.setVisibility(View.GONE);
                mBottomBarTrashLayout.setVisibility(View.GONE);
                mBottomBarClearTrashLayout.setVisibility(View.VISIBLE);
                mToolbar.setTitle(R.string.recording_list_toolbar_archive);
                break;
            case deleted:
                mCurrentFolder = mDeletedFolder;
                mBottomBarArchiveLayout.setVisibility(View.GONE);
                mBottomBarTrashLayout.setVisibility(View.GONE);
                mBottomBarClearTrashLayout.setVisibility(View.VISIBLE);
                mToolbar.setTitle(R.string.recording_list_toolbar_deleted_title);
                break;
            case normal:
                mCurrentFolder = mNormalFolder;
                mBottomBarArchiveLayout.setVisibility(View.VISIBLE);
                mBottomBarTrashLayout.setVisibility(mDeletedFolder.metadata.size() > 0 ? View.VISIBLE : View.GONE);
                mBottomBarClearTrashLayout.setVisibility(View.GONE);
                mToolbar.setTitle("");
                break;
        }

        for (VideoFolder f : new VideoFolder[] {mNormalFolder, mDeletedFolder, mArchiveFolder}) {
            f.listView.setVisibility(mCurrentFolder == f ? View.VISIBLE : View.GONE);
        }
        clearFilter();
    }

    private void confirmAndClearTrash(Folder folder)
    {
        final RecordingListFragment fragment = this;
        final VideoFolder videoFolder = folder == Folder.archive ? mArchiveFolder : mDeletedFolder;
        mCurrentOnScreenDialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.recording_list_clear_trash_confirmation)
                .setPositiveButton(R.string.general_yes, (dialog, which) -> {
                    // The index advances only when a delete fails, because remove shifts the next
                    // item into the current slot. Example: with [a, b, c] where b fails, a is
                    // removed at 0, b stays at 0 and the index moves to 1, c is removed at 1,
                    // leaving [b].
                    for (int fileIndex = 0; fileIndex < videoFolder.metadata.size(); ) {
                        if (fragment.deleteItem(videoFolder.metadata.get(fileIndex).mName, fragment.getBaseDirectory(folder))) {
                            videoFolder.metadata.remove(fileIndex);
                        } else {
                            fileIndex++;
                        }
                    }
                    // Re-filtering rebuilds the visible list from what is left, so recordings
                    // whose files could not be deleted stay listed.
                    fragment.filterRecordings();
                })
                .setNegativeButton(R.string.general_no, (dialog, which) -> dialog.cancel())
                .setOnDismissListener(dialogInterface -> fragment.mCurrentOnScreenDialog = null)
                .show();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        final RecordingListFragment fragment = this;

        // The lists are re-read and new adapters are built on every start. If the permission
        // request takes its second callback, the fragment pops itself on the UI thread.
        if (isWritePermissionGranted()) {
            initializeListViews();
        } else {
            askForWritePermission(fragment::initializeListViews, () -> {
                runOnUiThread(fragment::popFragment);
            });
        }
    }

    private String[] listFilesByMask(String dirPath, final String mask)
    {
        File dir = new File(dirPath);
        // Matches the extension after a dot, so the mask metadata accepts clip1.metadata.
        // File.list returns null when the directory cannot be listed, for example when it does not
        // exist.
        return dir.list((File parentDir, String name) -> name.endsWith("." + mask));
    }

    private void readMetadata()
    {
        mNormalFolder.metadata = readMetadataFromDirectory(mVideoDirectory);
        mDeletedFolder.metadata = readMetadataFromDirectory(mDeletedVideoDirectory);
        mArchiveFolder.metadata = readMetadataFromDirectory(mArchiveVideoDirectory);
    }

    private ArrayList<VideoMetadata> readMetadataFromDirectory(String path)
    {
        String[] metadataFiles = listFilesByMask(path, "metadata");
        ArrayList<VideoMetadata> result = new ArrayList<>();

        if (metadataFiles != null) {
            for (String fileName : metadataFiles) {
                VideoMetadata m = new VideoMetadata();
                if (m.readFromFile(path + File.separator + fileName)) {
                    // Strips the 9-character ".metadata" suffix, so clip1.metadata becomes clip1.
                    // A recording is kept only if its metadata file reads successfully and its
                    // matching .mp4 is readable.
                    m.mName = fileName.substring(0, fileName.length() - 9);
                    if (new File(path, m.mName + ".mp4").canRead()) {
                        result.add(m);
                    }
                }
            }
        }

        Collections.sort(result, mSortMostRecentFirst);
        return result;
    }

    private void filterRecordings(VideoFolder folder, String filterText, float timeSecondThreshold)
    {
        folder.filteredMetadata.clear();
        for (VideoMetadata m : folder.metadata) {
            // An empty name filter accepts every name. Otherwise the lowercased name must contain
            // the filter text, and a null name never matches.
            if (!filterText.isEmpty() && (m.mName == null || !m.mName.toLowerCase().contains(filterText))) {
                continue;
            }
            // Running time is converted from nanoseconds to seconds. For example, 45,000,000,000
            // ns is 45 s, which is hidden under a 60-second threshold.
            if (m.mRunningTimeInNs / 1e9f < timeSecondThreshold) {
                continue;
            }
            folder.filteredMetadata.add(m);
        }
        if (folder.adapter != null) { // adapter may be null before the list views are initialized.
            folder.adapter.notifyDataSetChanged();
        }
    }

    final void filterRecordings()
    {
        filterRecordings(mCurrentFolder, mCurrentTextFilter, mCurrentTimeSelectionThreshold);
    }

    private void dismissVirtualKeyboard()
    {
        // The keyboard is hidden only when some view in the activity has focus, because the window
        // token comes from that view.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onFragmentBecameInvisible()
    {
        super.onFragmentBecameInvisible();

        dismissVirtualKeyboard();
        // Cancelling also runs the dialog's dismiss listener; the field is cleared here directly
        // as well.
        if (mCurrentOnScreenDialog != null) {
            mCurrentOnScreenDialog.cancel();
            mCurrentOnScreenDialog = null;
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // Back is handled inside the fragment only while the trash or archive is shown. Returning
        // false leaves it to the caller.
        if (mCurrentFolder != mNormalFolder) {
            goToPage(Folder.normal);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onFragmentBecameVisible()
    {
        super.onFragmentBecameVisible();

        // Without write permission there is nothing to rescan.
        if (!isWritePermissionGranted()) {
            return;
        }

        // Rescan the current folder and refresh the list.
        if (mCurrentFolder != null) {
            // Only the current folder is rescanned, from the directory of the folder its adapter
            // is tagged with. The other folders keep their lists until onStart reads them again.
            mCurrentFolder.metadata = readMetadataFromDirectory(getBaseDirectory(mCurrentFolder.adapter.getFolder()));
            filterRecordings();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Stores the current minimum-duration threshold in the Session when the fragment stops.
        new Session(getActivity()).setPRIFDuration(mCurrentTimeSelectionThreshold);
    }

    /**
     * Row actions forwarded by VideoMetadataAdapter together with the tapped row's adapter, so the
     * implementer can tell the folder and update the shown list.
     */
    interface ItemAction
    {
        void onRenameItem(VideoMetadataAdapter adapter, VideoMetadata metadata);
        void onDeleteItem(VideoMetadataAdapter adapter, VideoMetadata metadata);
        void onUndeleteItem(VideoMetadataAdapter adapter, VideoMetadata metadata);
    }

    /**
     * Adapter over one folder's filteredMetadata, tagged with that folder so actions and playback
     * know which directory a row belongs to. The resource id passed is -1 because getView inflates
     * its own row layout.
     */
    static class VideoMetadataAdapter extends ArrayAdapter<VideoMetadata>
    {
        private Context mContext;
        private LayoutInflater mInflater;
        private ItemAction mItemAction;
        private Folder mFolder;

        VideoMetadataAdapter(Context context, ArrayList<VideoMetadata> list, ItemAction itemAction, Folder folder)
        {
            super(context, -1, list);
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemAction = itemAction;
            mFolder = folder;
        }

        Folder getFolder()
        {
            return mFolder;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @Nullable ViewGroup parent)
        {
            View result = convertView;
            if (result == null) {
                result = mInflater.inflate(R.layout.recording_list_item, parent, false);
            }

            VideoMetadata metadata = getItem(position);

            // Running time rounded to whole seconds: 90,600,000,000 ns becomes 91 s, shown as 1
            // min 31 s through seconds / 60 and seconds % 60.
            final long seconds = (metadata.mRunningTimeInNs + 500000000) / 1000000000;

            long averageFps = 0;
            // N frames span N - 1 intervals. Example: 10 s with 301 frames gives 33,333,333 ns per
            // frame, and adding half an interval before dividing rounds 1e9 / 33,333,333 to 30
            // fps. With fewer than two frames, 0 is shown.
            if (metadata.mNumberOfFrames >= 2) {
                long averageFrameTimeInNs = metadata.mRunningTimeInNs / (metadata.mNumberOfFrames - 1);
                averageFps = (averageFrameTimeInNs / 2 + 1000000000) / averageFrameTimeInNs;
            }

            ((TextView) result.findViewById(R.id.recording_list_name)).setText(metadata.mName);
            ((TextView) result.findViewById(R.id.recording_list_subtitle)).setText(mContext.getString(
                    R.string.recording_list_subtitle_template,
                    mContext.getString(metadata.mCameraFrameFormats.length > 1 ? R.string.recording_list_two_cameras
                            : R.string.recording_list_single_camera),
                    SimpleDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.US).format(metadata.mDateTimeTaken),
                    seconds / 60,
                    seconds % 60,
                    averageFps));
            // Listeners are set again on every call because convertView may be a recycled row that
            // was bound to another position.
            final VideoMetadataAdapter adapter = this;
            result.findViewById(R.id.recording_list_change_name).setOnClickListener(
                innerView -> {
                    if (mItemAction != null) {
                        mItemAction.onRenameItem(adapter, adapter.getItem(position));
                    }
                });
            result.findViewById(R.id.recording_list_undelete).setOnClickListener(
                innerView -> {
                    if (mItemAction != null) {
                        mItemAction.onUndeleteItem(adapter, adapter.getItem(position));
                    }
                });
            result.findViewById(R.id.recording_list_delete).setOnClickListener(
                innerView -> {
                    if (mItemAction != null) {
                        mItemAction.onDeleteItem(adapter, adapter.getItem(position));
                    }
                });

            // Rename is offered outside the archive and restore only in the trash. Visibility is
            // set on every call for the same recycling reason.
            result.findViewById(R.id.recording_list_change_name).setVisibility(mFolder != Folder.archive ? View.VISIBLE : View.GONE);
            result.findViewById(R.id.recording_list_undelete).setVisibility(mFolder == Folder.deleted ? View.VISIBLE : View.GONE);
            return result;
        }
    }
}
