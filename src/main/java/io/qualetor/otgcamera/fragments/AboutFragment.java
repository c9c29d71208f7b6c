/*
 * Shows the about screen: inflates its layout, gives the toolbar a title, text colour and a back
 * arrow that pops this fragment off the activity's fragment stack, and fills the version line from
 * the installed package's version name.
 */
package io.qualetor.otgcamera.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;

public class AboutFragment extends MainActivity.FragmentBase {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        Toolbar toolbar = rootView.findViewById(R.id.about_toolbar);
        toolbar.setTitle(R.string.about_title);
        toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(),
                R.color.settings_text_foreground));
        toolbar.setNavigationIcon(R.drawable.nav_back_arrow);
        toolbar.setNavigationOnClickListener(v -> popFragment());

        Context context = getContext();

        TextView versionTextView = rootView.findViewById(R.id.about_version);
        // The lookup uses this app's own package name; if it still throws, the exception is
        // swallowed and the version view keeps the text from the layout.
        try {
            versionTextView.setText(getContext().getString(R.string.about_version,
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException ignored) { }

        return rootView;
    }
}
