/*
 * Records each message the app posts to a page in a shared list instead of delivering it, so tests
 * can read what the app sent by taking the last entry.
 */
package org.velvevex.wisdom;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView with what the app posts to the page (WebViewCompat.postWebMessage) kept. */
@Implements(WebView.class)
public class PageMessagesShadow extends ShadowWebView {
    /**
     * One list serves every shadowed WebView in the run, and entries are kept in the order they
     * were posted.
     */
    public static final List<String> posted = new ArrayList<>();

    @Implementation
    protected void postWebMessage(WebMessage message, Uri targetOrigin) {
        // Only the message's data string is kept.
        posted.add(message.getData());
    }
}
