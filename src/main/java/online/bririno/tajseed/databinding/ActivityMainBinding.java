/*
 * Wraps the activity_main layout in typed view references, so callers get the root and six child
 * views without looking each one up. Either inflate overload inflates the layout and passes the
 * result to bind, which looks up each required child by ID in a fixed order and builds the binding
 * only if all six are found.
 */
package online.bririno.tajseed.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import online.bririno.tajseed.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot as a FrameLayout. The six child views are public
     * final fields instead.
     */
    private final FrameLayout rootView;
    public final TextView errorMessage;
    public final LinearLayout errorPanel;
    public final TextView errorTitle;
    public final ProgressBar progressBar;
    public final Button retryButton;
    public final WebView webView;

    private ActivityMainBinding(FrameLayout rootView, TextView errorMessage, LinearLayout errorPanel, TextView errorTitle, ProgressBar progressBar, Button retryButton, WebView webView) {
        this.rootView = rootView;
        this.errorMessage = errorMessage;
        this.errorPanel = errorPanel;
        this.errorTitle = errorTitle;
        this.progressBar = progressBar;
        this.retryButton = retryButton;
        this.webView = webView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Uses no parent, so the root's layout attributes from the XML are not resolved against
        // any container.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always passes false here, so the parent only supplies layout params; attaching happens
        // on the next lines. A null parent with attachToParent true makes addView throw.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // id always holds the ID being looked up, so the exception names the first missing view.
        // For example, if errorTitle is absent, id is R.id.errorTitle when the throw runs.
        int id = R.id.errorMessage;
        TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
        if (errorMessage != null) {
            id = R.id.errorPanel;
            LinearLayout errorPanel = ViewBindings.findChildViewById(rootView, id);
            if (errorPanel != null) {
                id = R.id.errorTitle;
                TextView errorTitle = ViewBindings.findChildViewById(rootView, id);
                if (errorTitle != null) {
                    id = R.id.progressBar;
                    ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
                    if (progressBar != null) {
                        id = R.id.retryButton;
                        Button retryButton = ViewBindings.findChildViewById(rootView, id);
                        if (retryButton != null) {
                            id = R.id.webView;
                            WebView webView = ViewBindings.findChildViewById(rootView, id);
                            if (webView != null) {
                                // The cast assumes the layout's root is a FrameLayout; any other
                                // root type throws ClassCastException.
                                return new ActivityMainBinding((FrameLayout) rootView, errorMessage, errorPanel, errorTitle, progressBar, retryButton, webView);
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the lookups returned null.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
