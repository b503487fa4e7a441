package org.velvevex.wisdom.cheats;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** A WebView that keeps the messages the app posts to the page (Robolectric's WebView drops them). */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    static final List<String> received = new ArrayList<>();

    @Implementation
    protected void postWebMessage(WebMessage message, Uri targetOrigin) {
        received.add(message.getData());
    }
}
