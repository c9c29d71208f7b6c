package io.qualetor.otgcamera.fragments;

import io.qualetor.otgcamera.R;

/**
 * Shows the tutorials web site. MainMenuFragment creates it by reflection, through the implicit
 * public no-argument constructor.
 */
public class TutorialFragment extends WebFragment {
    @Override
    protected void setUrlParameters() {
        setParameters(getString(R.string.tutorials_title), getString(R.string.tutorials_url),
                getString(R.string.tutorials_url_filter));
    }
}
