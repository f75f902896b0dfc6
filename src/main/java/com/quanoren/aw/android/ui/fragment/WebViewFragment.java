package com.quanoren.aw.android.ui.fragment;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AndroidRuntimeException;
import android.util.Base64;
import android.webkit.WebView;

import com.quanoren.common.io.StreamUtils;

import java.io.IOException;

import sg.edu.nus.nbox.R;

/**
 * Fragment containing the WebView for loading html files.
 */
public class WebViewFragment extends Fragment {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This replaces the host activity's whole content view. The WebView is therefore looked up
        // in the activity, not in a fragment view.
        getActivity().setContentView(R.layout.webview);
        try {
            loadContent(getActivity().getIntent());
        } catch (IOException e) {
            // A missing or unreadable asset aborts creation with a runtime exception.
            throw new AndroidRuntimeException("Unable to get content for WebView", e);
        }
    }

    /**
     * Given an intent, loads the requested html file in the WebView.
     *
     * @param intent
     *            The current intent.
     * @throws IOException
     *             Thrown if an error is found reading the specified file.
     */
    private void loadContent(Intent intent) throws IOException {
        AssetManager am = getResources().getAssets();
        WebView view = (WebView) getActivity().findViewById(R.id.webView);

        getActivity().setTitle(intent.getStringExtra("title"));
        // The "path" extra names a file under assets.
        String htmlData = StreamUtils.readString(am.open(intent.getStringExtra("path")));
        // The HTML is passed as base64 on every version, so its characters, '#' and '%' among
        // them, reach the data URL unchanged.
        htmlData = Base64.encodeToString(htmlData.getBytes(), Base64.DEFAULT);
        String encoding = "base64";
        view.loadData(htmlData, "text/html; charset=utf-8", encoding);
    }
}
