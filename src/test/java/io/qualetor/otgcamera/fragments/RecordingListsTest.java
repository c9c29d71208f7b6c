package io.qualetor.otgcamera.fragments;

import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.qualetor.otgcamera.AppHost;
import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.video.VideoMetadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 12 and 13: the Recordings and PRIF lists, on recordings written by hand. */
@RunWith(RobolectricTestRunner.class)
public class RecordingListsTest {
    private MainActivity activity;

    /** Writes name.metadata (30 fps, taken at noon on March `day`, 2021) and an empty name.mp4. */
    static File record(String folder, String name, int day, int seconds, int cameras) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "OTGCamera/" + folder);
        dir.mkdirs();
        VideoMetadata m = new VideoMetadata();
        m.mDateTimeTaken = new GregorianCalendar(2021, 2, day, 12, 0).getTime();
        m.mCameraFrameFormats = new VideoMetadata.CameraFrameFormat[cameras];
        for (int i = 0; i < cameras; i++) m.mCameraFrameFormats[i] = new VideoMetadata.CameraFrameFormat();
        m.mRunningTimeInNs = seconds * 1000000000L;
        m.mNumberOfFrames = seconds * 30L + 1;
        assertTrue(m.saveToFile(new File(dir, name + ".metadata").getPath()));
        assertTrue(new File(dir, name + ".mp4").createNewFile());
        return dir;
    }

    private MainActivity.FragmentBase open(int menuButton) throws Exception {
        if (activity == null) {
            activity = AppHost.launch().get();
            AppHost.doubleTapCameraScreen(activity);
        }
        return click(AppHost.shown(activity).getView().findViewById(menuButton));
    }

    private MainActivity.FragmentBase click(View v) throws Exception {
        v.performClick();
        AppHost.settle(activity);
        return (MainActivity.FragmentBase) AppHost.shown(activity);
    }

    private <T extends View> T view(int id) {
        return AppHost.shown(activity).getView().findViewById(id);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((VideoMetadata) list.getItemAtPosition(i)).mName);
        return names;
    }

    private static View row(ListView list, String name) {
        return list.getAdapter().getView(names(list).indexOf(name), null, list);
    }

    private void choose(int durationIndex) throws Exception {
        this.<Spinner>view(R.id.recording_list_time_selection).setSelection(durationIndex);
        AppHost.settle(activity);
    }

    private void search(String text) throws Exception {
        this.<EditText>view(R.id.recording_list_search_text).setText(text);
        AppHost.settle(activity);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void answer(int button) throws Exception {
        dialog().getButton(button).performClick();
        AppHost.settle(activity);
    }

    /** Types a name into the rename dialog, confirms, and returns the error shown, or null. */
    private String rename(ListView list, String from, String to) throws Exception {
        row(list, from).findViewById(R.id.recording_list_change_name).performClick();
        AlertDialog d = dialog();
        ((EditText) ((ViewGroup) ((ViewGroup) d.findViewById(R.id.custom)).getChildAt(0)).getChildAt(0)).setText(to);
        answer(AlertDialog.BUTTON_POSITIVE);
        if (dialog() == d) return null;
        String error = message();
        answer(AlertDialog.BUTTON_NEGATIVE);
        return error;
    }

    /** Brief to the trash, which then holds Brief and Old; Brief restored, the trash cleared, then back. */
    private void trashBriefRestoreItAndClearTheTrash(ListView main) throws Exception {
        row(main, "Brief").findViewById(R.id.recording_list_delete).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(names(main).contains("Brief"));
        click(view(R.id.recording_list_go_to_trash));
        ListView trash = view(R.id.recording_list_list_view_deleted);
        assertEquals(Arrays.asList("Brief", "Old"), names(trash));
        row(trash, "Brief").findViewById(R.id.recording_list_undelete).performClick();
        click(view(R.id.recording_list_clear_trash));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, trash.getCount());
        activity.onBackPressed();
    }

    /** Empty on the Archive page, with Old in the archive and in the trash, then back. */
    private void emptyArchiveBesideTrashedOld(ListView archive, File archiveDir, File trashDir) throws Exception {
        click(view(R.id.recording_list_clear_trash));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, archive.getCount());
        assertFalse(new File(archiveDir, "Kept.mp4").exists() || new File(archiveDir, "Old.mp4").exists());
        assertTrue(new File(trashDir, "Old.mp4").exists());
        activity.onBackPressed();
        AppHost.settle(activity);
    }

    @Test
    public void recordingsListSearchesFiltersRenamesTrashesArchivesAndPlays() throws Exception {
        record("", "Intubation", 2, 75, 2);
        record("", "Short", 1, 12, 1);
        record("", "Long", 3, 400, 1);
        File trashDir = record("Deleted", "Old", 1, 40, 1);
        File archiveDir = record("Archive", "Kept", 1, 40, 1);
        record("Archive", "Old", 1, 40, 1);
        MainActivity.FragmentBase screen = open(R.id.main_menu_recordings);
        assertTrue(screen instanceof RecordingListFragment);
        ListView main = view(R.id.recording_list_list_view);
        assertEquals(Arrays.asList("Long", "Intubation", "Short"), names(main));
        String subtitle = ((TextView) row(main, "Intubation").findViewById(R.id.recording_list_subtitle)).getText().toString();
        assertTrue(subtitle, subtitle.startsWith("2 cameras, Tuesday, March 2, 2021") && subtitle.endsWith(", 1:15, 30 fps"));

        search("LON");
        assertEquals(Arrays.asList("Long"), names(main));
        click(view(R.id.recording_list_search_clear));
        choose(2);
        assertEquals(Arrays.asList("Long", "Intubation"), names(main));
        choose(0);
        assertEquals(3, main.getCount());

        String badName = activity.getString(R.string.recording_list_error_renaming);
        assertEquals(badName, rename(main, "Short", ""));
        assertEquals(badName, rename(main, "Short", "a/b"));
        assertEquals(activity.getString(R.string.recording_list_error_video_exisist), rename(main, "Short", "Long"));
        assertEquals(null, rename(main, "Short", "Brief"));
        assertTrue(names(main).contains("Brief"));

        click(view(R.id.recording_list_go_to_archive));
        ListView archive = view(R.id.recording_list_list_view_archive);
        assertEquals(Arrays.asList("Kept", "Old"), names(archive));
        assertEquals(View.GONE, row(archive, "Kept").findViewById(R.id.recording_list_change_name).getVisibility());
        row(archive, "Kept").findViewById(R.id.recording_list_delete).performClick();
        assertTrue(new File(archiveDir, "Kept.mp4").exists());
        emptyArchiveBesideTrashedOld(archive, archiveDir, trashDir);

        trashBriefRestoreItAndClearTheTrash(main);
        assertFalse(new File(trashDir, "Old.mp4").exists());
        assertEquals(screen, AppHost.shown(activity));
        assertTrue(names(main).contains("Brief"));

        main.performItemClick(null, 0, 0);
        AppHost.settle(activity);
        assertTrue(AppHost.shown(activity) instanceof PlaybackFragment);
    }

    @Test
    public void prifStartsAtTheDurationLeftInRecordingsAndDoesTheSame() throws Exception {
        record("", "Intubation", 2, 75, 2);
        record("", "Short", 3, 12, 1);
        File trashDir = record("Deleted", "Old", 1, 40, 1);
        File archiveDir = record("Archive", "Kept", 1, 40, 1);
        record("Archive", "Old", 1, 40, 1);
        open(R.id.main_menu_recordings);
        choose(2);
        activity.onBackPressed();
        AppHost.settle(activity);

        MainActivity.FragmentBase screen = open(R.id.main_menu_prif);
        assertTrue(screen instanceof PrifFragment);
        assertEquals("Over 1 min", this.<Spinner>view(R.id.recording_list_time_selection).getSelectedItem());
        ListView main = view(R.id.recording_list_list_view);
        assertEquals(Arrays.asList("Intubation"), names(main));
        choose(1);
        assertEquals(Arrays.asList("Short", "Intubation"), names(main));
        search("tub");
        assertEquals(Arrays.asList("Intubation"), names(main));
        search("");
        click(view(R.id.recording_list_go_to_archive));
        ListView archive = view(R.id.recording_list_list_view_archive);
        assertEquals(Arrays.asList("Kept", "Old"), names(archive));
        emptyArchiveBesideTrashedOld(archive, archiveDir, trashDir);
        assertEquals(null, rename(main, "Short", "Brief"));
        trashBriefRestoreItAndClearTheTrash(main);
        assertEquals(Arrays.asList("Brief", "Intubation"), names(main));
        main.performItemClick(null, 0, 0);
        AppHost.settle(activity);
        assertTrue(AppHost.shown(activity) instanceof PlaybackFragment);
    }

    @Test
    public void renameRefusesHiddenNamesAndOverwritesAndTiesSortByName() throws Exception {
        record("", "b", 1, 30, 1);
        record("", "a", 1, 30, 1);
        assertTrue(new File(record("", "NoVideo", 2, 30, 1), "NoVideo.mp4").delete());
        record("Deleted", "a", 1, 9, 1);
        RecordingListFragment screen = (RecordingListFragment) open(R.id.main_menu_recordings);
        String dir = screen.getBaseDirectory(RecordingListFragment.Folder.normal);
        ListView main = view(R.id.recording_list_list_view);
        assertEquals(Arrays.asList("a", "b"), names(main));
        choose(1);
        assertEquals(2, main.getCount());

        assertFalse(screen.renameItem("a", ".a", dir, dir));
        assertFalse(screen.renameItem("a", "a", dir, screen.getBaseDirectory(RecordingListFragment.Folder.deleted)));
        assertTrue(new File(dir, "a.mp4").exists());
        row(main, "a").findViewById(R.id.recording_list_delete).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.recording_list_permanently_delete_because_of_name_conflict, "a"), message());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("b"), names(main));
        assertFalse(new File(dir, "a.mp4").exists());
    }
}
