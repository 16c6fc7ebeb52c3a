/*
 * Shadows WebView so that each loadUrl call is appended, in order, to a list before Robolectric's
 * own handling runs.
 */
package lt.lanlelin.protegus_opensee;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's web view, keeping every URL it was asked to load, javascript: ones included. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    /**
     * Kept per shadow, so each web view has its own history.
     */
    public final List<String> loaded = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        super.loadUrl(url);
    }
}
