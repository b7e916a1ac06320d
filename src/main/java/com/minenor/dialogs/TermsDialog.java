/*
 * Shows a web page inside a dialog with a transparent background, keeping the WebView hidden and
 * the progress bar visible until the page reports full progress.
 */
package com.minenor.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.minenor.R;

public class TermsDialog extends DialogFragment {

    public static final String TAG = TermsDialog.class.getSimpleName();


    public static TermsDialog newInstance() {
        return new TermsDialog();
    }

    ProgressBar progressBar;
    WebView webView;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog is built in onCreateDialog from a manually inflated layout, instead of
        // through onCreateView.
        final Dialog dialog = new Dialog(getActivity());

        View myView = getActivity().getLayoutInflater().inflate(R.layout.fragment_terms_dialog,null);

        progressBar=(ProgressBar)myView.findViewById(R.id.progressBar);
        webView=(WebView)myView.findViewById(R.id.webView);


        dialog.setContentView(myView);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));



        webView.loadUrl("https://videochat.example/privacy.html");
        webView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {

                // Progress runs from 0 to 100, and only at 100 is the bar hidden and the page
                // shown; for example, a progress of 80 keeps the WebView gone.
                if (progress < 100) {

                    webView.setVisibility(View.GONE);
                } else {

                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });


        return dialog;


    }
}
