/*
 * Shows a bundled HTML feedback page in a WebView inside a dialog without a title. While its view
 * exists, the WebView is registered with MainActivity through setWebView, and onDestroyView clears
 * it again. The page's history is saved with the fragment's state and restored and reloaded when
 * the view is rebuilt. Both header buttons pop the fragment back stack.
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

import androidx.annotation.Nullable;

public class FeedbackDialogFragment extends DialogFragment implements View.OnClickListener {
    WebView feedbackView = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_feedback, container, false);

        rootView.findViewById(R.id.feedback_back).setOnClickListener(this);
        rootView.findViewById(R.id.feedback_close).setOnClickListener(this);

        // View rotation is set only on API 17 and later. In right-to-left layouts the back arrow
        // is turned 180 degrees to point the other way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (G.rtl)
                rootView.findViewById(R.id.feedback_back).setRotation(180.F);
        }

        feedbackView = rootView.findViewById(R.id.feedbackView);
        // With no saved state the page loads fresh; otherwise the saved WebView state is restored
        // and the page reloaded.
        if (savedInstanceState == null) {
            feedbackView.loadUrl("file:///android_asset/feedback.html");
        } else {
            feedbackView.restoreState(savedInstanceState);
            feedbackView.reload();
        }

        ((MainActivity) getActivity()).setWebView(feedbackView);

        // Consume touches so they don't reach the views beneath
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
        // The WebView is null after onDestroyView, so its state is saved only while the view
        // exists.
        if (feedbackView != null)
            feedbackView.saveState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping both references stops the activity from reaching a WebView whose view has been
        // destroyed.
        feedbackView = null;
        ((MainActivity) getActivity()).setWebView(null);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.feedback_back:
            case R.id.feedback_close:
                getFragmentManager().popBackStack();
                break;
        }
    }
}
