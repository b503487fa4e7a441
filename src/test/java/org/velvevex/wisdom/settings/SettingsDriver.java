package org.velvevex.wisdom.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.activities.settings.SettingsScreenActivity;

/** What the settings tests do on the settings screen: reach it, read and tap its links, read its forms and alerts. */
final class SettingsDriver {
    private SettingsDriver() {}

    /** Logs coordinator1 in online (the stand-in must run); the app then opens Settings. */
    static SettingsScreenActivity logInAsCoordinator(LoginPageActivity login) {
        AppDriver.setWifi(true);
        AppDriver.typeLogin(login, "coordinator1", "pass1234");
        return AppDriver.follow(SettingsScreenActivity.class);
    }

    /** The texts of the shown links below About and Privacy Policy, in order. */
    static List<String> links(SettingsScreenActivity settings) {
        List<String> texts = new ArrayList<>();
        ViewGroup container = settings.findViewById(R.id.links_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextView && child.getId() != R.id.link_about && child.getId() != R.id.link_privacy_policy
                    && child.getVisibility() == View.VISIBLE) {
                texts.add(((TextView) child).getText().toString());
            }
        }
        return texts;
    }

    /** The index-th link (from 0) with that text. */
    static TextView link(SettingsScreenActivity settings, String text, int index) {
        ViewGroup container = settings.findViewById(R.id.links_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text) && index-- == 0) {
                return (TextView) child;
            }
        }
        throw new AssertionError("No link " + text);
    }

    /** The form shown in the settings container. */
    static ViewGroup form(SettingsScreenActivity settings) {
        return settings.findViewById(R.id.settings_view_container);
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The views of that type under view, in layout order. */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Runs the main looper until the app shows an alert with that message. */
    static void waitForAlert(String message) {
        AppDriver.waitUntil("the alert \"" + message + "\"", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            View view = dialog == null ? null : shadowOf(dialog).getView();
            return dialog != null && dialog.isShowing() && view instanceof TextView
                    && message.equals(((TextView) view).getText().toString());
        }, 30000);
    }
}
