/*
 * Stand-in for androidx.webkit's WebViewCompat (the registry doesn't serve androidx.webkit): the one member the
 * player calls, answered by the platform's own WebView API.
 */
package androidx.webkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

public class WebViewCompat {
    public static PackageInfo getCurrentWebViewPackage(Context context) {
        return WebView.getCurrentWebViewPackage();
    }
}
