/*
 * Shows a web page in a WebView, with a toolbar, a progress bar and home, forward and refresh
 * buttons. A subclass supplies its values through setUrlParameters, which onCreateView calls
 * before it reads the title; onStart then loads the stored url. When a filter pattern is set,
 * links whose whole URL fails to match it are kept out of the WebView. The toolbar arrow steps
 * back through page history or closes the fragment, while the system back press is consumed only
 * when there is history to go back to.
 */
package io.qualetor.otgcamera.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;

import java.util.regex.Pattern;

public abstract class WebFragment extends MainActivity.FragmentBase
{
    private String title;
    private String url;
    /**
     * Null means every link loads; it is compiled only from a non-empty filter.
     */
    private Pattern urlFilter;
    private WebView webView;
    private ProgressBar progressBar;


    /**
     * A null or empty filter leaves any pattern set by an earlier call in place; it does not clear
     * it.
     */
    public void setParameters(String title, String url, String filter)
    {
        this.title = title;
        this.url = url;
        if (filter != null && !filter.isEmpty())
            urlFilter = Pattern.compile(filter);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Must run first, since the title is read below and onStart loads url.
        setUrlParameters();

        final View view = inflater.inflate(R.layout.fragment_web, container, false);

        Toolbar toolbar = view.findViewById(R.id.web_toolbar);
        webView = view.findViewById(R.id.web_browser);

        // A null title keeps whatever title the layout gives the toolbar.
        if (title != null)
            toolbar.setTitle(title);
        toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.settings_text_foreground));
        toolbar.setNavigationIcon(R.drawable.nav_back_arrow);
        toolbar.setNavigationOnClickListener(v -> onBack());

        progressBar = view.findViewById(R.id.web_progress);

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true stops the WebView from loading the link; false lets it load.
                return preprocessUrl(url);
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
            {
                // Null lets the WebView fetch every resource itself.
                return null;
            }
        });
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);

                // The bar shows again for any value below 100, such as when a new page starts
                // loading.
                progressBar.setVisibility((newProgress == 100) ? View.GONE : View.VISIBLE);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);

        // Closes the fragment whatever the page history holds.
        view.findViewById(R.id.web_button_home).setOnClickListener(v -> popFragment());
        view.findViewById(R.id.web_button_forward).setOnClickListener(v -> webView.goForward());
        view.findViewById(R.id.web_button_refresh).setOnClickListener(v -> webView.reload());

        return view;
    }


    protected void onBack()
    {
        if (webView.canGoBack())
            webView.goBack();
        else
            popFragment();
    }


    /**
     * True means the press was used to go back one page; false leaves the press to the caller.
     */
    @Override
    public boolean onBackPressed()
    {
        if (webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return false;
    }


    protected abstract void setUrlParameters();


    @Override
    public void onStart()
    {
        super.onStart();

        // Runs on every start, so coming back to the fragment returns it to the start page.
        webView.loadUrl(url);
    }


    protected boolean preprocessUrl(String url)
    {
        return urlFilter != null && !urlFilter.matcher(url).matches();
    }
}
