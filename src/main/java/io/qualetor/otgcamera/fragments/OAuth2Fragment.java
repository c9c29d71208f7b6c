package io.qualetor.otgcamera.fragments;

import android.net.Uri;
import android.os.Bundle;

/**
 * Shows a provider's OAuth2 sign-in page. When the page goes to the redirect URI (the one the
 * sign-in URL names), the redirect's query values (code, state, error) go to the callback as a
 * Bundle and the fragment leaves.
 */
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

    @Override
    protected boolean preprocessUrl(String url) {
        String redirectUri = Uri.parse(mUrl).getQueryParameter("redirect_uri");
        if (redirectUri == null || !url.startsWith(redirectUri)) {
            return super.preprocessUrl(url);
        }
        Uri redirect = Uri.parse(url);
        Bundle results = new Bundle();
        for (String name : redirect.getQueryParameterNames()) {
            results.putString(name, redirect.getQueryParameter(name));
        }
        mAuthCallback.onAuthResult(results);
        popFragment();
        return true;
    }
}
