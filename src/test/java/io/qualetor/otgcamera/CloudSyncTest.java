package io.qualetor.otgcamera;

import android.app.Dialog;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloud.CloudStandIn;
import io.qualetor.otgcamera.cloudsync.CloudSync;
import io.qualetor.otgcamera.cloudsync.CloudSyncJobService;
import io.qualetor.otgcamera.fragments.OAuth2Fragment;
import io.qualetor.otgcamera.fragments.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: cloud sync in Settings, against the providers' stand-in (stubs/cloud). */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    /**
     * JUnit gives each test a new folder and deletes it afterwards, so the uploads of one test
     * never reach the next.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The folder the recordings are written to and uploaded from; its Deleted subfolder holds
     * files that must not be sent.
     */
    private final File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "OTGCamera");
    private CloudStandIn cloud;
    private MainActivity activity;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn(temp.newFolder("cloud"));
        GlobalSettings.putString(app, GlobalSettings.Name.SyncEndpointBase, cloud.baseUrl());
        // The Deleted subfolder is made here so a test can write files into it directly.
        new File(movies, "Deleted").mkdirs();
    }

    @After
    public void stopCloud() {
        // The server is stopped after every test, whatever its outcome.
        cloud.stop();
    }

    /**
     * Writes one finished recording: the video and its metadata, under the same base name.
     */
    private void record(String name) throws Exception {
        Files.write(new File(movies, name + ".mp4").toPath(), ("video of " + name).getBytes());
        Files.write(new File(movies, name + ".metadata").toPath(), "{}".getBytes());
    }

    /**
     * Lists names in the order the uploads are expected: for each number, the .mp4 and then the
     * .metadata. For example, ("googleDrive/", 1, 2) gives googleDrive/Record_1.mp4,
     * googleDrive/Record_1.metadata, googleDrive/Record_2.mp4, googleDrive/Record_2.metadata.
     */
    private static List<String> files(String prefix, int... numbers) {
        List<String> names = new ArrayList<>();
        for (int n : numbers) {
            names.add(prefix + "Record_" + n + ".mp4");
            names.add(prefix + "Record_" + n + ".metadata");
        }
        return names;
    }

    /**
     * Goes from the camera screen to the main menu and into Settings. It then scrolls to each
     * position, because the ListView builds only the rows on screen and the cloud row may not
     * exist until it is scrolled to.
     */
    private View openCloudRow() throws Exception {
        activity = AppHost.launch().get();
        AppHost.doubleTapCameraScreen(activity);
        AppHost.shown(activity).getView().findViewById(R.id.main_menu_settings).performClick();
        AppHost.settle(activity);
        ListView list = AppHost.shown(activity).getView().findViewById(R.id.settings_main_list);
        for (int position = 0; position < list.getCount(); position++) {
            list.setSelection(position);
            AppHost.settle(activity);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).findViewById(R.id.settings_sync_provider) != null)
                    return list.getChildAt(i);
            }
        }
        throw new AssertionError("no cloud sync row");
    }

    /**
     * Position 0 leaves no provider chosen, as the last step of the first test shows; positions 1
     * and 2 are the providers whose folders that test lists.
     */
    private void choose(View row, int position) throws Exception {
        ((Spinner) row.findViewById(R.id.settings_sync_provider)).setSelection(position, false);
        AppHost.settle(activity);
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // Gives up after 10 s of real time and polls every 20 ms, idling the main looper so that
        // posted UI updates run between checks.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(activity.getMainLooper()).idle();
        }
    }

    /** Clicks Sign in and returns the sign-in page's WebView. */
    private WebView signInPage(Button signInOut) throws Exception {
        signInOut.performClick();
        AppHost.settle(activity);
        assertSame(OAuth2Fragment.class, AppHost.shown(activity).getClass());
        return AppHost.shown(activity).getView().findViewById(R.id.web_browser);
    }

    /** What a browser does with the stand-in's sign-in page: it follows the redirect. */
    private String redirectOf(WebView web) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        return page.getHeaderField("Location");
    }

    private JobScheduler jobScheduler() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Runs the scheduled job once, as JobScheduler would. */
    private void runJob() throws Exception {
        // Exactly one pending job is required; this holds even after sign-out, since the first
        // test still runs the job then.
        assertEquals(1, jobScheduler().getAllPendingJobs().size());
        CloudSyncJobService service = Robolectric.buildService(CloudSyncJobService.class).create().get();
        // The first public constructor is called with every int set to 0, every boolean set to
        // false and every other parameter set to null.
        Constructor<?> constructor = JobParameters.class.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            args[i] = type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
        }
        service.onStartJob((JobParameters) constructor.newInstance(args));
        // Returns only once the service reports the job finished, so received uploads can be
        // compared right after.
        waitFor(() -> shadowOf(service).getIsJobFinished());
    }

    @Test
    public void eachProviderSignsInUploadsEachRecordingOnceAndSignsOut() throws Exception {
        record("Record_1");
        record("Record_2");
        View row = openCloudRow();
        Button signInOut = row.findViewById(R.id.settings_sync_sign_in_out);
        String[] folders = {"googleDrive/", "oneDrive/OTGCamera/"};
        for (int p = 1; p <= 2; p++) {
            String folder = folders[p - 1];
            // With provider 1, had is 2 (Record_1 and Record_2). Record_3 is made while signed in
            // and Record_4 after sign-out, so provider 2 starts with 4 recordings.
            int had = 2 * p;   // recordings made before this provider's sign-in
            choose(row, p);
            assertEquals(View.VISIBLE, signInOut.getVisibility());
            assertEquals(app.getString(R.string.settings_cloud_sync_sign_in), signInOut.getText().toString());

            WebView web = signInPage(signInOut);
            // true means the app handles the redirect itself; the button then switches to Sign out
            // once the sign-in has finished.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirectOf(web)));
            waitFor(() -> app.getString(R.string.settings_cloud_sync_sign_out).contentEquals(signInOut.getText()));
            assertSame(SettingsFragment.class, AppHost.shown(activity).getClass());

            // Cleared so that the upload list below holds only what this provider's runs send.
            cloud.received.clear();
            runJob();
            int[] all = new int[had];
            Arrays.setAll(all, i -> i + 1);
            assertEquals(files(folder, all), cloud.received);
            // The stored file must hold the recording's bytes, not just carry its name.
            assertEquals("video of Record_1", new String(Files.readAllBytes(new File(cloud.folder, folder + "Record_1.mp4").toPath())));
            record("Record_" + (had + 1));
            // The second run may send only the new recording; the earlier ones must not go up
            // again.
            runJob();
            List<String> expected = files(folder, all);
            expected.addAll(files(folder, had + 1));
            assertEquals(expected, cloud.received);

            // After sign-out the job stays scheduled, but its run must add nothing to the received
            // list.
            signInOut.performClick();
            AppHost.settle(activity);
            assertEquals(app.getString(R.string.settings_cloud_sync_sign_in), signInOut.getText().toString());
            record("Record_" + (had + 2));
            runJob();
            assertEquals(expected, cloud.received);
        }
        // Choosing no provider must leave no sync job pending.
        choose(row, 0);
        assertTrue(jobScheduler().getAllPendingJobs().isEmpty());
    }

    @Test
    public void aWrongStateOrAnErrorInTheRedirectShowsTheErrorDialogAndALaterRepeatIsDropped() throws Exception {
        View row = openCloudRow();
        Button signInOut = row.findViewById(R.id.settings_sync_sign_in_out);
        choose(row, 1);
        Dialog last = null;
        // Two bad redirects: one with a wrong state, and one with an error that carries the page's
        // real state, so that only the error itself is wrong.
        for (String query : new String[]{"code=abc&state=wrong", "error=access_denied&state="}) {
            WebView web = signInPage(signInOut);
            Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
            String redirect = page.getQueryParameter("redirect_uri") + "?" + query
                    + (query.endsWith("=") ? page.getQueryParameter("state") : "");
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
            AppHost.settle(activity);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Each failure must bring up a new dialog, not leave the previous one showing.
            assertNotSame(last, dialog);
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(R.string.settings_cloud_sync_error),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.dismiss();
            last = dialog;
            // After each failure the button still offers Sign in.
            assertEquals(app.getString(R.string.settings_cloud_sync_sign_in), signInOut.getText().toString());
        }

        WebView web = signInPage(signInOut);
        String redirect = redirectOf(web);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        waitFor(() -> app.getString(R.string.settings_cloud_sync_sign_out).contentEquals(signInOut.getText()));
        // The same redirect seen again belongs to a finished sign-in: no error, still signed in.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        AppHost.settle(activity);
        // The repeated redirect must leave the last error dialog as the latest dialog, so no new
        // dialog has appeared.
        assertSame(last, ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.settings_cloud_sync_sign_out), signInOut.getText().toString());
    }

    @Test
    public void theTokenIsKeptForItsProviderAndOnlyFinishedRecordingsOfTheFolderAreSent() throws Exception {
        View row = openCloudRow();
        choose(row, 1);
        Button signInOut = row.findViewById(R.id.settings_sync_sign_in_out);
        WebView web = signInPage(signInOut);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirectOf(web));
        waitFor(() -> app.getString(R.string.settings_cloud_sync_sign_out).contentEquals(signInOut.getText()));
        // The token is stored with its provider, so a oneDrive instance still finds that it needs
        // the user to sign in.
        assertEquals("googleDrive", GlobalSettings.getJson(app, GlobalSettings.Name.SyncToken).getString("provider"));
        assertEquals(CloudSync.CloudSyncError.userAuthorizationRequired,
                CloudSync.createProviderInstance(app, CloudSync.ProviderType.oneDrive).checkSavedCredentials());

        record("Record_1");
        // A video without its metadata file must not be sent.
        Files.write(new File(movies, "Record_2.mp4").toPath(), "still recording".getBytes());
        // A full pair in the Deleted subfolder must not be sent either.
        Files.write(new File(movies, "Deleted/Record_3.mp4").toPath(), "in the trash".getBytes());
        Files.write(new File(movies, "Deleted/Record_3.metadata").toPath(), "{}".getBytes());
        assertEquals(CloudSync.CloudSyncError.success, CloudSync.syncRecordings(app));
        // Only Record_1's pair reaches the server, under the googleDrive folder.
        assertEquals(files("googleDrive/", 1), cloud.received);


        // The provider unreachable: the run's error is kept.
        cloud.stop();
        record("Record_5");
        // With the server stopped, the run returns networkError and also stores it as the sync
        // error setting.
        assertEquals(CloudSync.CloudSyncError.networkError, CloudSync.syncRecordings(app));
        assertEquals(CloudSync.CloudSyncError.networkError, GlobalSettings.getEnum(app,
                GlobalSettings.Name.SyncError, CloudSync.CloudSyncError.class, null));
    }
}
