/*
 * Connects the app to a cloud storage provider and uploads finished recordings to it. A Provider
 * runs sign-in: signIn builds the authorization URL with a random state and hands it to the
 * AuthCallback. authorize then checks the returned state, trades the code for an access token on a
 * new thread, and saves the token under SyncToken, tagged with the provider's name. enable
 * schedules or cancels a periodic job. syncRecordings, which that job runs, uploads the recording
 * files not yet sent and records progress in SyncState after each file, so a broken run resumes
 * where it stopped. endpoint, open, form and readAll are the shared HTTP helpers.
 */
package io.qualetor.otgcamera.cloudsync;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import io.qualetor.otgcamera.BuildConfig;
import io.qualetor.otgcamera.GlobalSettings;
import io.qualetor.otgcamera.R;

/**
 * Cloud sync: the providers, their OAuth2 sign-in and the upload of recordings, which a
 * JobScheduler job (CloudSyncJobService) runs.
 */
public class CloudSync {
    /**
     * Job id used when none is stored under SyncJobId; enable stores the id it scheduled and
     * removes it on cancel.
     */
    private static final int DEFAULT_JOB_ID = 1001;
    /**
     * 15 × 60 × 1000 = 900000 ms, a fifteen-minute period.
     */
    private static final long SYNC_PERIOD_MS = 15 * 60 * 1000;

    /**
     * Spinner order in SettingsFragment; getProviderDescriptions must follow it.
     */
    public enum ProviderType {
        /**
         * The constant's name() is saved with the token and used as its key in SyncState, so
         * renaming a constant loses saved sign-ins and the list of files already sent.
         */
        googleDrive(R.string.cloud_sync_google_drive, BuildConfig.googleOAuth2ClientId,
                R.string.cloud_sync_google_auth_url, R.string.cloud_sync_google_token_url,
                R.string.cloud_sync_google_redirect_uri, R.string.cloud_sync_google_scope,
                R.string.cloud_sync_google_upload_url),
        oneDrive(R.string.cloud_sync_onedrive, BuildConfig.microsoftOAuth2ClientId,
                R.string.cloud_sync_onedrive_auth_url, R.string.cloud_sync_onedrive_token_url,
                R.string.cloud_sync_onedrive_redirect_uri, R.string.cloud_sync_onedrive_scope,
                R.string.cloud_sync_onedrive_upload_url);

        /**
         * String resource ids, resolved through Context.getString; uploadUrl takes the encoded
         * file name as a format argument for oneDrive.
         */
        final int description, authUrl, tokenUrl, redirectUri, scope, uploadUrl;
        final String clientId;

        ProviderType(int description, String clientId, int authUrl, int tokenUrl, int redirectUri,
                     int scope, int uploadUrl) {
            this.description = description;
            this.clientId = clientId;
            this.authUrl = authUrl;
            this.tokenUrl = tokenUrl;
            this.redirectUri = redirectUri;
            this.scope = scope;
            this.uploadUrl = uploadUrl;
        }
    }

    /**
     * syncRecordings stores whichever value a run ends with under SyncError.
     * userAuthorizationRequired comes from a missing token or a 401 reply.
     */
    public enum CloudSyncError {
        success,
        asyncOperationStarted,
        userAuthorizationRequired,
        authorizationFailed,
        networkError,
        serverError,
    }

    /**
     * One sign-in flow's callbacks. SettingsFragment asks runThisAuthCallback before handing an
     * OAuth2 result on: the first result of a flow is used, any later one is dropped.
     */
    public static abstract class AuthCallback {
        /**
         * Set by the first runThisAuthCallback call and never cleared, so one callback object
         * serves only one flow.
         */
        private boolean mResultTaken;

        public abstract void startOAuth2(String url, String state);

        public abstract void onAuthSuccess();

        public abstract void onAuthError(CloudSyncError error);

        /**
         * Synchronized so that two results arriving on different threads cannot both be accepted.
         */
        public synchronized boolean runThisAuthCallback() {
            if (mResultTaken) {
                return false;
            }
            mResultTaken = true;
            return true;
        }
    }

    public static class Provider {
        private final Context mContext;
        private final ProviderType mType;
        private AuthCallback mCallback;
        /**
         * State value of the sign-in in progress; authorize clears it, so each state is accepted
         * at most once.
         */
        private String mPendingState;
        /**
         * True while the token request runs on its own thread; volatile so that
         * checkSavedCredentials called from another thread sees the change.
         */
        private volatile boolean mExchangingCode;

        Provider(Context context, ProviderType type) {
            // Application context, so holding the provider does not keep the calling screen alive.
            mContext = context.getApplicationContext();
            mType = type;
        }

        public String getProviderName() {
            return mContext.getString(mType.description);
        }

        public CloudSyncError checkSavedCredentials() {
            // While an exchange is running, the saved token may be missing or old, so the caller
            // is told to wait for the callback.
            if (mExchangingCode) {
                return CloudSyncError.asyncOperationStarted;
            }
            // Only a token saved by this provider counts; another provider's token gives
            // userAuthorizationRequired.
            return getToken() != null ? CloudSyncError.success : CloudSyncError.userAuthorizationRequired;
        }

        /**
         * Starts the OAuth2 authorization-code flow; its result comes back through authorize.
         */
        public void signIn(AuthCallback callback) {
            mCallback = callback;
            // 130 random bits in base 32, at most 26 characters. The redirect must echo this value
            // back for authorize to accept the code.
            mPendingState = new java.math.BigInteger(130, new SecureRandom()).toString(32);
            String auth = endpoint(mContext, mType.authUrl);
            // Joins with & when the authorization endpoint already has a query string, ?
            // otherwise.
            String url = auth + (auth.contains("?") ? "&" : "?") + form(
                    "response_type", "code",
                    "client_id", mType.clientId,
                    "redirect_uri", mContext.getString(mType.redirectUri),
                    "scope", mContext.getString(mType.scope),
                    "state", mPendingState);
            callback.startOAuth2(url, mPendingState);
        }

        public void signOut() {
            // Removes the token whichever provider owns it. SyncState is kept, so files already
            // sent are not sent again after signing back in.
            GlobalSettings.remove(mContext, GlobalSettings.Name.SyncToken);
        }

        /**
         * Takes the redirect's values (code, state, error): checks the state against the one
         * signIn sent, trades the code for a token off the UI thread, and saves it.
         */
        public void authorize(Context context, Bundle authResults) {
            final AuthCallback callback = mCallback;
            final String expectedState = mPendingState;
            // Cleared before any check, so a second or replayed redirect finds no pending state
            // and fails.
            mPendingState = null;
            if (callback == null) {
                return;
            }
            final String code = authResults.getString("code");
            // Fails on a provider error, a missing code, or a state that differs from the one
            // sent. A null expectedState means no sign-in is pending.
            if (authResults.getString("error") != null || code == null || expectedState == null
                    || !expectedState.equals(authResults.getString("state"))) {
                callback.onAuthError(CloudSyncError.authorizationFailed);
                return;
            }
            mExchangingCode = true;
            // Network I/O runs on a plain thread, and the callbacks run on that same thread, so UI
            // work in them has to be posted to the main thread.
            new Thread(() -> {
                CloudSyncError error = requestToken("grant_type", "authorization_code", "code", code,
                        "redirect_uri", mContext.getString(mType.redirectUri));
                // Cleared before the callback, so a check made inside it no longer returns
                // asyncOperationStarted.
                mExchangingCode = false;
                if (error == CloudSyncError.success) {
                    callback.onAuthSuccess();
                } else {
                    callback.onAuthError(error);
                }
            }).start();
        }

        private CloudSyncError requestToken(String... params) {
            try {
                HttpURLConnection c = open(endpoint(mContext, mType.tokenUrl), "POST", null);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // client_id goes after the caller's pairs, and form keeps the order. For a code
                // exchange the body is grant_type, code, redirect_uri, client_id.
                String[] all = Arrays.copyOf(params, params.length + 2);
                all[params.length] = "client_id";
                all[params.length + 1] = mType.clientId;
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form(all).getBytes(StandardCharsets.UTF_8));
                }
                int status = c.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    // Any non-200 status below 500, redirects included, counts as
                    // authorizationFailed; 500 and above counts as serverError.
                    return status < 500 ? CloudSyncError.authorizationFailed : CloudSyncError.serverError;
                }
                // A body that is not JSON or has no access_token throws JSONException, which maps
                // to serverError.
                JSONObject response = new JSONObject(readAll(c.getInputStream()));
                JSONObject token = new JSONObject();
                // Only the provider name and access token are kept; getToken checks the provider
                // name.
                token.put("provider", mType.name());
                token.put("access_token", response.getString("access_token"));
                GlobalSettings.putJson(mContext, GlobalSettings.Name.SyncToken, token);
                return CloudSyncError.success;
            } catch (JSONException e) {
                return CloudSyncError.serverError;
            } catch (IOException e) {
                return CloudSyncError.networkError;
            }
        }

        /**
         * The saved token, if it is this provider's.
         */
        private JSONObject getToken() {
            JSONObject token = GlobalSettings.getJson(mContext, GlobalSettings.Name.SyncToken);
            return token != null && mType.name().equals(token.optString("provider")) ? token : null;
        }

        /**
         * Sends one file with the saved token.
         */
        CloudSyncError upload(File file) throws IOException {
            JSONObject token = getToken();
            if (token == null) {
                return CloudSyncError.userAuthorizationRequired;
            }
            int status = send(file, token.optString("access_token"));
            // Any 2xx counts as sent: for example 201 / 100 = 2.
            if (status / 100 == 2) {
                return CloudSyncError.success;
            }
            // 401 means the token was refused and the user must sign in again; any other status is
            // serverError.
            return status == HttpURLConnection.HTTP_UNAUTHORIZED ? CloudSyncError.userAuthorizationRequired
                    : CloudSyncError.serverError;
        }

        private int send(File file, String accessToken) throws IOException {
            String name = file.getName();
            String type = URLConnection.guessContentTypeFromName(name);
            if (type == null) {
                type = "application/octet-stream";
            }
            HttpURLConnection c;
            byte[] head, tail;
            if (mType == ProviderType.googleDrive) {
                // Drive v3 multipart upload: the file's metadata, then its content.
                String boundary = "otgcamera" + Long.toHexString(new SecureRandom().nextLong());
                c = open(endpoint(mContext, mType.uploadUrl), "POST", accessToken);
                c.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);
                // quote escapes the name, so quotes or backslashes in it keep the metadata valid
                // JSON.
                String metadata = "{\"name\":" + JSONObject.quote(name) + "}";
                // Body layout: a JSON metadata part, then the header of the content part; the file
                // bytes go between head and tail, which closes the multipart body.
                head = ("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"
                        + metadata + "\r\n--" + boundary + "\r\nContent-Type: " + type + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
            } else {
                // OneDrive simple upload: PUT the content at its path.
                c = open(endpoint(mContext, mType.uploadUrl, Uri.encode(name)), "PUT", accessToken);
                // The name was put through Uri.encode and formatted into the upload URL's path;
                // the body is just the file with its guessed type.
                c.setRequestProperty("Content-Type", type);
                head = new byte[0];
                tail = new byte[0];
            }
            // Declares the exact body length so the body streams without being buffered. For
            // example, a 1000-byte file with a 150-byte head and a 20-byte tail declares 1170, and
            // the written body must match it.
            c.setFixedLengthStreamingMode(head.length + file.length() + tail.length);
            try (OutputStream out = c.getOutputStream(); InputStream in = new FileInputStream(file)) {
                out.write(head);
                // Copies the file in 64 KiB chunks.
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                out.write(tail);
            }
            // Connection failures surface as IOException here, which syncRecordings maps to
            // networkError.
            int status = c.getResponseCode();
            c.disconnect();
            return status;
        }
    }

    public static String[] getProviderDescriptions(Context context) {
        ProviderType[] types = ProviderType.values();
        String[] descriptions = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            descriptions[i] = context.getString(types[i].description);
        }
        return descriptions;
    }

    public static Provider createProviderInstance(Context context, ProviderType type) {
        // A null type, as when no provider is chosen, gives null, which syncRecordings treats as
        // sync being off.
        return type == null ? null : new Provider(context, type);
    }

    /**
     * With a provider, schedules the periodic upload of recordings; with null, cancels it.
     */
    public static void enable(Context context, Provider provider) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Reuses the stored id, so scheduling again replaces the earlier job and cancel reaches
        // the one that was scheduled.
        int jobId = GlobalSettings.getInt(context, GlobalSettings.Name.SyncJobId, DEFAULT_JOB_ID);
        if (provider == null) {
            scheduler.cancel(jobId);
            GlobalSettings.remove(context, GlobalSettings.Name.SyncJobId);
            return;
        }
        // Runs on any network, once per period, and is kept across reboots; persisted jobs need
        // the RECEIVE_BOOT_COMPLETED permission.
        scheduler.schedule(new JobInfo.Builder(jobId, new ComponentName(context, CloudSyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(SYNC_PERIOD_MS)
                .setPersisted(true)
                .build());
        GlobalSettings.putInt(context, GlobalSettings.Name.SyncJobId, jobId);
    }

    /**
     * One run of the job: sends each finished recording of Movies/OTGCamera (its .mp4 and
     * .metadata; the metadata is written when a recording stops) that the chosen provider has not
     * had yet. SyncState keeps, per provider, the names already sent; SyncError the run's result.
     */
    public static CloudSyncError syncRecordings(Context context) {
        ProviderType type = GlobalSettings.getEnum(context, GlobalSettings.Name.SyncProvider,
                ProviderType.class, null);
        Provider provider = createProviderInstance(context, type);
        if (provider == null) {
            // No provider chosen: returns null without touching SyncError.
            return null;
        }
        // If this is not success (no token, or an exchange still running), nothing is sent and
        // this value becomes the run's result.
        CloudSyncError result = provider.checkSavedCredentials();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "OTGCamera");
        // listFiles returns null when the folder is missing or unreadable; then nothing is sent
        // and the credential result is stored.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".metadata"));
        if (result == CloudSyncError.success && files != null) {
            // Sorted by path so uploads go in a fixed order on every run.
            Arrays.sort(files);
            try {
                JSONObject state = GlobalSettings.getJson(context, GlobalSettings.Name.SyncState);
                if (state == null) {
                    state = new JSONObject();
                }
                JSONArray sentArray = state.optJSONArray(type.name());
                // LinkedHashSet keeps the saved order and drops duplicates; it grows by one name
                // for each file sent.
                Set<String> sent = new LinkedHashSet<>();
                for (int i = 0; sentArray != null && i < sentArray.length(); i++) {
                    sent.add(sentArray.getString(i));
                }
                sending:
                for (File metadata : files) {
                    String name = metadata.getName();
                    // Example: clip.metadata pairs with clip.mp4. A metadata file whose video is
                    // missing is skipped and tried again on the next run.
                    File video = new File(folder, name.substring(0, name.length() - ".metadata".length()) + ".mp4");
                    if (!video.isFile()) {
                        continue;
                    }
                    // Video first, then metadata, each skipped if already sent, so a run cut off
                    // after the video sends only the metadata next time.
                    for (File file : new File[]{video, metadata}) {
                        if (sent.contains(file.getName())) {
                            continue;
                        }
                        result = provider.upload(file);
                        if (result != CloudSyncError.success) {
                            // The first failed upload ends the whole run, and its result is the
                            // one stored.
                            break sending;
                        }
                        sent.add(file.getName());
                        // Saved after each file, so a later failure or a stopped job keeps the
                        // record of what was already sent.
                        state.put(type.name(), new JSONArray(sent));
                        GlobalSettings.putJson(context, GlobalSettings.Name.SyncState, state);
                    }
                }
            } catch (IOException e) {
                // An IOException from a connection, a timeout or a file read becomes networkError.
                result = CloudSyncError.networkError;
            } catch (JSONException e) {
                result = CloudSyncError.serverError;
            }
        }
        // Stored even on success, so SyncError always holds the latest run's outcome.
        GlobalSettings.putEnum(context, GlobalSettings.Name.SyncError, result);
        return result;
    }

    /**
     * The endpoint's real address, or base/host/path when a SyncEndpointBase setting is stored.
     */
    static String endpoint(Context context, int resId, Object... formatArgs) {
        String url = context.getString(resId, formatArgs);
        String base = GlobalSettings.getString(context, GlobalSettings.Name.SyncEndpointBase, "");
        return base.isEmpty() ? url : url.replaceFirst("^https://", base + "/");
    }

    static HttpURLConnection open(String url, String method, String accessToken) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // Output is enabled on every connection because both the token request and uploads send a
        // body.
        c.setDoOutput(true);
        // 30 s to connect and 60 s between reads; a timeout throws SocketTimeoutException, which
        // is an IOException.
        c.setConnectTimeout(30000);
        c.setReadTimeout(60000);
        if (accessToken != null) {
            c.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
        return c;
    }

    static String form(String... keyValues) {
        StringBuilder sb = new StringBuilder();
        try {
            // Takes key, value pairs in order; only values are URL-encoded, and keys are written
            // as given. Example: form("a", "x y") gives a=x+y.
            for (int i = 0; i < keyValues.length; i += 2) {
                sb.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                        .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // Java platforms always support UTF-8, so this branch cannot run.
            throw new AssertionError(e);
        }
        return sb.toString();
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads to the end of the stream, then closes it.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decoded as UTF-8 before the JSON parse.
        return out.toString("UTF-8");
    }
}
