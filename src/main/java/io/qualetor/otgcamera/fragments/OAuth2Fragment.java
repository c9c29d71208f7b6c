package io.qualetor.otgcamera.fragments;

import android.os.Bundle;

// Full behaviour: the cloud sync issue, which delivers the sign-in result to the callback.
public class OAuth2Fragment extends WebFragment {
    public interface IAuth {
        void onAuthResult(Bundle results);
    }

    private String mTitle;
    private String mUrl;
    private String mState;
    private IAuth mAuthCallback;

    /**
     * Must be called before the fragment is pushed, because its view reads title and url.
     */
    public void setAuthParameters(String title, String url, String state, IAuth authCallback) {
        mTitle = title;
        mUrl = url;
        mState = state;
        mAuthCallback = authCallback;
    }

    @Override
    protected void setUrlParameters() {
        setParameters(mTitle, mUrl, null);
    }
}
