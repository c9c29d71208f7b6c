package io.qualetor.otgcamera.fragments;

import io.qualetor.otgcamera.R;

/**
 * Shows the orders and service web site. MainMenuFragment creates it by reflection, through the
 * implicit public no-argument constructor.
 */
public class OrdersAndServiceFragment extends WebFragment {
    @Override
    protected void setUrlParameters() {
        setParameters(getString(R.string.orders_and_service_title), getString(R.string.orders_and_service_url),
                getString(R.string.orders_and_service_url_filter));
    }
}
