/*
 * Shows the bundled help.html in a title-less dialog whose WebView keeps its own back history. The
 * buttons reload the help page, step back, or close the dialog, and back falls through to close
 * once history is empty. The WebView's state is saved and restored across recreation. MainActivity
 * is given the view while it exists and null once it is destroyed.
 */
package com.gmail.ahn.stu.geometerfree;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

public class HelpDialogFragment extends DialogFragment implements View.OnClickListener {
    WebView helpView = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_help, container, false);
        rootView.findViewById(R.id.help_back).setOnClickListener(this);
        rootView.findViewById(R.id.help).setOnClickListener(this);
        rootView.findViewById(R.id.help_close).setOnClickListener(this);

        // Mirrors the back button for right-to-left layouts, only on API 17 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (G.rtl)
                rootView.findViewById(R.id.help_back).setRotation(180);
        }

        helpView = rootView.findViewById(R.id.helpView);
        helpView.getSettings().setBuiltInZoomControls(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        helpView.setWebViewClient(new WebViewClient());
        if (savedInstanceState == null) {
            helpView.loadUrl("file:///android_asset/help.html");
        } else {
            // Restores the saved history, then reloads the current page.
            helpView.restoreState(savedInstanceState);
            helpView.reload();
        }
        ((MainActivity) getActivity()).setWebView(helpView);

        // Consumes every touch on the root so that it does not reach the views beneath.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (helpView != null)
            helpView.saveState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops both references once the view is gone, so neither this fragment nor MainActivity
        // keeps the destroyed WebView.
        helpView = null;
        ((MainActivity) getActivity()).setWebView(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.help:
            helpView.loadUrl("file:///android_asset/help.html");
            break;
        case R.id.help_back:
            if (helpView != null && helpView.canGoBack()) {
                helpView.goBack();
                break;
            }
            // no history left: close the dialog
        case R.id.help_close:
            getFragmentManager().popBackStack();
            break;
        }
    }
}
