package org.velvevex.wisdom.episode;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.ui.episode_list_map.TileMapHolder;

/** Stands in for the episode page: hands its JSON messages to the "poster" bridge of the map's WebView. */
public final class Page {
    private Page() {}

    /** Logs student1 (G1) in online and opens the map. */
    static GameActivity loginToMap() {
        LoginPageActivity login = AppDriver.launch();
        AppDriver.setWifi(true);
        AppDriver.typeLogin(login, "student1", "pass1234");
        return AppDriver.follow(GameActivity.class);
    }

    /** The map row of the given adapter position, scrolled into view. */
    static TileMapHolder row(GameActivity game, int position) {
        RecyclerView map = game.findViewById(R.id.tile_map_recycler_view);
        map.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (TileMapHolder) map.findViewHolderForAdapterPosition(position);
    }

    static WebView webView(GameActivity game) {
        return find(game.findViewById(R.id.episode_overlay_container));
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the thumbnail at the map position; the page then loads (EpisodeReady) and starts (StartEpisode). */
    public static void start(GameActivity game, int position) throws Exception {
        row(game, position).thumbnail.performClick();
        post(game, "{\"type\":\"EpisodeReady\"}");
        track(game, "{\"type\":\"StartEpisode\"}");
    }

    /** Posts a message as the page does (poster.postMessage) and lets the app's delayed steps run. */
    static void post(GameActivity game, String json) throws Exception {
        Object poster = shadowOf(webView(game)).getJavascriptInterface("poster");
        Method postMessage = poster.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);  // an anonymous class: WebView's own reflection reaches it too
        postMessage.invoke(poster, json);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    public static void track(GameActivity game, String data) throws Exception {
        post(game, "{\"type\":\"Tracking\",\"data\":" + data + "}");
    }

    /** The types of the user's update files (the updates not committed to the server yet). */
    static List<String> storedUpdateTypes(String username) throws Exception {
        List<String> types = new ArrayList<>();
        File folder = UserManager.getInstance().getOrCreateUserFolder(username, "updates");
        for (File file : folder.listFiles()) {
            types.add(JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject().get("type").getAsString());
        }
        return types;
    }
}
