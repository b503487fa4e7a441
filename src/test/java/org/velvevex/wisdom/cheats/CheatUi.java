package org.velvevex.wisdom.cheats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.data.progress.EpisodeProgressDao;

/** Finds the cheat UI and the options of the dialogs it opens, as a tester would see them. */
final class CheatUi {
    private CheatUi() {}

    /** Taps the login screen's five trigger buttons in the order that unlocks cheats. */
    static void unlock(LoginPageActivity login) {
        for (int digit : new int[] {3, 1, 4, 1, 5}) {
            login.findViewById(TRIGGERS[digit - 1]).performClick();
        }
    }

    static final int[] TRIGGERS = {R.id.cheat_button_1, R.id.cheat_button_2, R.id.cheat_button_3, R.id.cheat_button_4, R.id.cheat_button_5};

    /** From the README's start: unlocks cheats, logs student1 in online and opens the map. */
    static GameActivity mapWithCheats() throws Exception {
        AppDriver.startServer();
        LoginPageActivity login = AppDriver.launch();
        AppDriver.setWifi(true);
        unlock(login);
        AppDriver.typeLogin(login, "student1", "pass1234");
        return AppDriver.follow(GameActivity.class);
    }

    /** Opens the cheat actions dialog of the screen and runs the action with the given caption. */
    static void runAction(Activity activity, String caption) {
        cheatButtons(activity).get(1).performClick();
        choose(dialog(), caption);
    }

    /** Types the text into the input field of a prompt dialog and taps its OK button. */
    static void answer(Dialog prompt, String text) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) prompt;
        ViewGroup custom = dialog.findViewById(android.R.id.custom);
        ((TextView) custom.getChildAt(0)).setText(text);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The episode page of the map. */
    static WebView page(GameActivity game) {
        return findWebView(game.findViewById(R.id.episode_overlay_container));
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Hands a JSON message of the page to the app through the page's "poster" bridge. */
    static void postFromPage(GameActivity game, String json) throws Exception {
        Object poster = shadowOf(page(game)).getJavascriptInterface("poster");
        java.lang.reflect.Method post = poster.getClass().getMethod("postMessage", String.class);
        post.setAccessible(true);
        post.invoke(poster, json);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** The cheat buttons of the screen, in the order WisdomActivity adds them: status, actions, skip login, agent. */
    static List<View> cheatButtons(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        List<View> found = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), found);
        return found;
    }

    private static void collect(View view, List<View> found) {
        if (Integer.valueOf(R.id.wisdom_tagCheatButton).equals(view.getTag())) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
        }
    }

    /** The dialog shown last. */
    static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The captions of the option buttons of the dialog. */
    static List<String> options(Dialog dialog) {
        List<String> captions = new ArrayList<>();
        for (TextView option : optionViews(dialog)) captions.add(option.getText().toString());
        return captions;
    }

    /** Taps the option of the dialog whose caption is the given text, and lets the looper run. */
    static void choose(Dialog dialog, String caption) {
        for (TextView option : optionViews(dialog)) {
            if (caption.contentEquals(option.getText())) {
                option.performClick();
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                return;
            }
        }
        throw new AssertionError("No option '" + caption + "' in " + options(dialog));
    }

    private static List<TextView> optionViews(Dialog dialog) {
        List<TextView> found = new ArrayList<>();
        collectOptions(dialog.findViewById(android.R.id.custom), found);
        return found;
    }

    private static void collectOptions(View view, List<TextView> found) {
        if (view instanceof android.widget.Button) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectOptions(group.getChildAt(i), found);
        }
    }

    /** The stars of the map's episode at the index, 0 when the map has no such anchor. */
    static int starsAt(int index) {
        MapDao map = MapDao.getInstance();
        if (index >= map.getAnchorCount("Main")) return 0;
        String instance = map.getInstanceId("Main", map.getAnchorId("Main", index));
        return EpisodeProgressDao.getInstance().getMaxStarsForInstance(instance);
    }
}
