/*
 * A settings hub with a list of links and a content area that shows either an HTML document in a
 * WebView or a generated settings form. On creation it loads form descriptors from JSON assets,
 * then builds the links: fixed activity links, one link per loaded form, role-gated action links
 * and an Exit link, each admitted by isCheatOrComplyToRole. The about page is shown first.
 * showTextView and showSettingsView switch between the two areas by toggling their visibility.
 * Form edits are forwarded to Facilities by property name, and updateCheatsVisibility re-checks
 * the activity links through the view ids kept in linkIdByKey.
 */
package org.velvevex.wisdom.activities.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.actions.WisdomActionManager;
import org.velvevex.wisdom.actions.concrete.users.CheckForMessagesAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.activities.download.DownloadActivity;
import org.velvevex.wisdom.activities.episode_list.EpisodeListActivity;
import org.velvevex.wisdom.activities.maintanance.MaintenanceActivity;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.data.users.UserRole;
import org.velvevex.wisdom.facilities.Facilities;
import org.velvevex.wisdom.facilities.cheats.Cheats;
import org.velvevex.wisdom.facilities.files.FileSystemManager;
import org.velvevex.wisdom.settings.forms.Form;
import org.velvevex.wisdom.settings.forms.FormBuilder;
import org.velvevex.wisdom.settings.forms.FormDescriptor;
import org.velvevex.wisdom.settings.forms.FormPropertyDescriptor;
import org.velvevex.wisdom.utils.AssociativeArray;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.FileUtils;
import org.velvevex.wisdom.utils.TimingUtils;
import org.velvevex.wisdom.utils.UiUtils;

public class SettingsScreenActivity extends WisdomActivity {

    private WebView contentWebView;
    private ViewGroup settingsViewContainer;
    private AssociativeArray<String, FormDescriptor> settingsScreenDescriptors;
    /**
     * Maps an activity link's text to the view id generated for it, so updateCheatsVisibility can
     * find the link again. Only activity links are recorded, and two entries with the same text
     * would share one slot.
     */
    private Map<String, Integer> linkIdByKey;

    /**
     * One fixed link to another activity, holding its label, its target class and the lowest role
     * allowed to see it.
     */
    static class LinkEntry {
        public String text;
        public Class<? extends Activity> activityClass;
        public boolean cheat;
        public UserRole role;
        public LinkEntry(String text, Class<? extends Activity> activityClass, boolean cheat, UserRole role) {
            this.text = text;
            this.activityClass = activityClass;
            this.cheat = cheat;
            this.role = role;
        }
    }

    /**
     * Asset paths of the settings forms. Each file loads independently, so an unreadable file
     * drops only its own link.
     */
    private static final String[] SETTINGS_SCREEN_DESCRIPTORS = {
            "config/settings/NetworkSettingsScreen.json",
            "config/settings/DownloadsSettingsScreen.json",
            "config/settings/DevelopmentModesSettingsScreen.json",
            "config/settings/LoginSettingsScreen.json",
    };

    /**
     * Activity links in display order, each with the lowest role allowed to see it.
     */
    private static final LinkEntry[] LINK_ENTRIES = new LinkEntry[] {
            new LinkEntry("Downloads", DownloadActivity.class, false, UserRole.STUDENT),
            new LinkEntry("Episodes Order", EpisodeListActivity.class, true, UserRole.TEACHER),
            new LinkEntry("Daily Routine", MaintenanceActivity.class, true, UserRole.COORDINATOR),
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_screen);
        addTransitionOverlayOnTop();
        addBackButtonIfNeeded();

        // Must run before setupLinks, which builds one link per descriptor read here.
        readSettingsScreenDescriptors();

        setupViews();
        setupLinks();
        setupWebView();
        // The views are looked up before this call, since showTextView toggles both content areas.
        showTextView("documents/about.html");
    }

    /**
     * Descriptors are keyed by their name field. A null result is skipped silently, while an
     * exception is logged with the path and the loop moves on to the next file.
     */
    private void readSettingsScreenDescriptors() {
        FileSystemManager manager = FileSystemManager.getInstance();
        this.settingsScreenDescriptors = new AssociativeArray<>();
        for (String resourceName : SETTINGS_SCREEN_DESCRIPTORS) {
            try {
                FormDescriptor formDescriptor = manager.readJsonFromAssets(resourceName, FormDescriptor.class);
                if (formDescriptor != null) {
                    this.settingsScreenDescriptors.add(formDescriptor.name, formDescriptor);
                }
            } catch (Exception e) {
                Debug.error("SETTINGS", "Failed to read form descriptor: " + resourceName);
            }
        }
    }

    private void setupViews() {
        this.contentWebView = (WebView)findViewById(R.id.content_web_view);
        this.settingsViewContainer= (ViewGroup)findViewById(R.id.settings_view_container);
    }

    private void setupLinks() {

        this.linkIdByKey = new HashMap<>();

        TextView aboutLink = UiUtils.addUnderlineToLabel((TextView)findViewById(R.id.link_about));
        TextView privacyPolicyLink = UiUtils.addUnderlineToLabel((TextView)findViewById(R.id.link_privacy_policy));

        aboutLink.setOnClickListener(view -> showTextView("documents/about.html"));
        privacyPolicyLink.setOnClickListener(view -> showTextView("documents/privacy_policy.html"));

        LinearLayout linksContainer = (LinearLayout) findViewById(R.id.links_container);

        addActivityLinks(linksContainer, LINK_ENTRIES);
        addFormLinks(linksContainer, this.settingsScreenDescriptors.orderedValues());

        // These two action links are added only if the role check passes at creation time. They
        // are not in linkIdByKey, so updateCheatsVisibility never shows or hides them later.
        if (isCheatOrComplyToRole(UserRole.TEACHER)) {
            addLink(linksContainer, "Check Messages", (view) -> {
                TimingUtils.runInUiThread(() -> {
                    CheckForMessagesAction action = new CheckForMessagesAction();
                    WisdomActionManager.getInstance().execute(this, action);
                });
            });
            addLink(linksContainer, "Update App Version", (view) -> {
                TimingUtils.runInUiThread(() -> {
                    // The registered action carries its config (downloadsBaseUrl) from ActionsDescriptor.json.
                    WisdomActionManager.getInstance().executeByName(this, "CheckForNewAppVersion");
                });
            });
        }

        addLink(linksContainer, "Exit", (view) -> {
            // Finishes every activity in this task, then ends the process with status 0.
            this.finishAffinity();
            System.exit(0);
        });
        // Two trailing spacers leave room below the last link.
        addLinkSpacer(linksContainer);
        addLinkSpacer(linksContainer);
    }

    private void addActivityLinks(LinearLayout linksContainer, LinkEntry[] linkEntries) {
        // Entries that fail the role check at this point are never created, so they get no view id
        // to toggle later.
        for (LinkEntry LinkEntry : linkEntries) {
            if (isCheatOrComplyToRole(LinkEntry.role)) {
                addActivityLink(linksContainer, LinkEntry);
            }
        }
    }

    private void addActivityLink(LinearLayout linksContainer, LinkEntry linkEntry) {
        TextView linkView = addLink(linksContainer, linkEntry.text, (view) -> {
            Intent intent = new Intent(SettingsScreenActivity.this, linkEntry.activityClass);
            startActivity(intent);
        });

        // A fresh id is generated because these views are built in code; updateCheatsVisibility
        // uses it to find the link again.
        int id = View.generateViewId();
        linkView.setId(id);
        linkIdByKey.put(linkEntry.text, id);
    }

    private void addFormLinks(LinearLayout linksContainer, Collection<FormDescriptor> formDescriptors) {
        for (FormDescriptor formDescriptor : formDescriptors) {
            if (isCheatOrComplyToRole(formDescriptor.requiredRole)) {
                addLink(linksContainer, formDescriptor.displayName, (view) -> showSettingsView(formDescriptor));
            }
        }
    }

    /**
     * Null, STUDENT and cheats mode always pass. Otherwise the current role passes when its
     * ordinal is at least the required role's ordinal, so the declaration order of the UserRole
     * constants defines rank. For example, a role declared third passes a check for the role
     * declared second, but not the reverse.
     */
    private boolean isCheatOrComplyToRole(UserRole role) {
        if (role == null || role == UserRole.STUDENT || Cheats.isMode("cheats")) {
            return true;
        }

        UserRole currentRole = UserManager.getInstance().getCurrentRole();
        boolean result = (currentRole.ordinal() >= role.ordinal());
        return result;
    }

    /**
     * The string form, used for descriptor roles. Null means no restriction; otherwise the name is
     * resolved with UserRole.getByName and checked by the enum overload, where a null result also
     * passes.
     */
    private boolean isCheatOrComplyToRole(String roleStr) {
        if (roleStr == null) {
            return true;
        }

        UserRole role = UserRole.getByName(roleStr);
        return isCheatOrComplyToRole(role);
    }

    /**
     * Each link is preceded by its own spacer, so spacers and links alternate in the container.
     */
    private TextView addLink(LinearLayout linksContainer, String text, Consumer<View> callback) {
        addLinkSpacer(linksContainer);
        TextView linkView = createSettingsLink(text);
        linkView.setOnClickListener(view -> callback.accept(view));
        linksContainer.addView(linkView);
        return linkView;
    }

    private void addLinkSpacer(LinearLayout linksContainer) {
        Space spacer = new Space(this);
        // The height is 24 dp converted to pixels: at density 2.0 that is 48 px, and the int cast
        // drops any fraction, so density 1.5 gives 36.
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) (24 * getResources().getDisplayMetrics().density)
        );
        spacer.setLayoutParams(spacerParams);
        linksContainer.addView(spacer);
    }

    private TextView createSettingsLink(String labelText) {

        TextView labelView = new TextView(this);

        labelView.setText(labelText);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        labelView.setTextColor(0xFF1B1B4F);
        labelView.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        labelView.setLayoutParams(params);

        UiUtils.addUnderlineToLabel(labelView);

        return (labelView);
    }

    private void setupWebView() {
        // Only asset HTML is displayed here, with JavaScript off. A zero ARGB value makes the
        // WebView background fully transparent over the layout.
        this.contentWebView.getSettings().setJavaScriptEnabled(false);
        this.contentWebView.setBackgroundColor(0x00000000);
    }

    /**
     * Switches the content area to the WebView and loads the asset as HTML. If reading fails, a
     * small error page naming the file is loaded instead, replacing whatever was shown before.
     */
    private void showTextView(String fileName) {

        this.settingsViewContainer.setVisibility(View.GONE);
        this.contentWebView.setVisibility(View.VISIBLE);

        try {
            String content = FileUtils.readAssetTextFileAsString(this, fileName);
            this.contentWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        } catch (Exception e) {
            String html = "<html><body><h1>Error</h1><p>Could not load " + fileName + "</p></body></html>";
            this.contentWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    /**
     * Rebuilds the form on every call. Old views are removed first so forms do not stack, and the
     * new form view is wrapped in a full-size ScrollView with fillViewport, so a short form still
     * fills the container.
     */
    private void showSettingsView(FormDescriptor formDescriptor) {

        this.contentWebView.setVisibility(View.GONE);
        this.settingsViewContainer.setVisibility(View.VISIBLE);
        this.settingsViewContainer.removeAllViews();

        FormBuilder formBuilder = FormBuilder.getInstance();
        Form form = formBuilder.buildForm(this, formDescriptor);
        // Initialization runs before the listener is attached, so values it sets are not passed
        // back to Facilities by this listener.
        Facilities.initializeSettingsForm(form);
        form.setListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                Object newValue = evt.getNewValue();
                // The event's property name is mapped back to its descriptor, whose facility and
                // name fields tell Facilities which setting to change. The application context is
                // passed rather than this activity.
                FormPropertyDescriptor descriptor = form.getPropertyDescriptor(propertyName);
                Facilities.setFacilityProperty(getApplicationContext(), descriptor. facility, descriptor.name, newValue);
            }
        });

        View formView = form.getMainView();

        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        scrollView.setFillViewport(true);

        scrollView.addView(formView);
        this.settingsViewContainer.addView(scrollView);
    }

    /**
     * Only activity links recorded in linkIdByKey are toggled, each re-checked against the current
     * cheats mode and role. Form links and the action links keep the visibility they got at
     * creation.
     */
    @Override
    protected void updateCheatsVisibility(boolean isEnabled) {
        super.updateCheatsVisibility(isEnabled);

        for (LinkEntry linkEntry : LINK_ENTRIES) {
            boolean visible = isCheatOrComplyToRole(linkEntry.role);
            if (linkIdByKey.containsKey(linkEntry.text)) {
                TextView link = (TextView)findViewById(linkIdByKey.get(linkEntry.text));
                link.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
}
