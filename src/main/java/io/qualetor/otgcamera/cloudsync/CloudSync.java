package io.qualetor.otgcamera.cloudsync;

import android.content.Context;
import android.os.Bundle;

// Compile-level placeholders, filled in by the cloud sync issue.
public class CloudSync {
    /**
     * Spinner order in SettingsFragment; getProviderDescriptions must follow it.
     */
    public enum ProviderType {
    }

    public enum CloudSyncError {
        success,
        asyncOperationStarted,
        userAuthorizationRequired,
    }

    public interface AuthCallback {
        void startOAuth2(String url, String state);

        void onAuthSuccess();

        void onAuthError(CloudSyncError error);

        /**
         * Whether this sign-in flow's result should still be used; SettingsFragment asks before
         * handing an OAuth2 result on.
         */
        default boolean runThisAuthCallback() {
            return true;
        }
    }

    public interface Provider {
        String getProviderName();

        CloudSyncError checkSavedCredentials();

        void signIn(AuthCallback callback);

        void signOut();

        void authorize(Context context, Bundle authResults);
    }

    public static String[] getProviderDescriptions(Context context) {
        return new String[0];
    }

    public static Provider createProviderInstance(Context context, ProviderType type) {
        return null;
    }

    public static void enable(Context context, Provider provider) {
    }
}
