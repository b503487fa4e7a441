/*
 * Login form variant that pairs the username with a school and shows a sticker image and full name
 * for the entered username. The username field offers registered sticker names in a dropdown, the
 * school field offers "None" plus every known school, and each username edit refreshes the
 * sticker. initialize fills both fields from the general configuration, optionally picking the
 * school by weekday. On login, the school, username and password go through UsernameScheme to
 * build the submitted credentials.
 */
package org.velvevex.wisdom.activities.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import java.time.DayOfWeek;
import java.time.LocalDate;

import java.util.ArrayList;
import java.util.List;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.data.schools.SchoolDao;
import org.velvevex.wisdom.data.stickers.UserStickerInfo;
import org.velvevex.wisdom.data.stickers.UserStickerRegistry;
import org.velvevex.wisdom.facilities.general.GeneralConfig;
import org.velvevex.wisdom.facilities.general.GeneralConfigManager;
import org.velvevex.wisdom.ui.dropdown.UsernameStickerAdapter;
import org.velvevex.wisdom.utils.BitmapPool;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.TextUtils;
import org.velvevex.wisdom.utils.UiUtils;

public class LoginFormCard extends LoginForm {


    /**
     * Rewrites credentials on login and cleans the username before each sticker lookup.
     */
    private final UsernameScheme usernameScheme;
    private final TextView schoolInput;
    private final TextView animalNameLabel;
    private final ImageView stickerImage;

    private final BitmapPool stickerPool;

    /**
     * The superclass constructor has already bound the shared views and click handlers; the fields
     * here are assigned afterwards, so the listener and autocomplete setup must follow them.
     */
    public LoginFormCard(Context context) {
        super(context, R.layout.component_login_form_card);
        this.usernameScheme = new UsernameScheme();
        this.animalNameLabel = findViewById(R.id.animal_name);
        this.schoolInput = findViewById(R.id.school_input);
        this.stickerImage = findViewById(R.id.animal_image);
        this.stickerPool = new BitmapPool(2048);
        setupUsernameChangesListener();
        setupUsernameAutoComplete(context);
        setupSchoolsAutoComplete(context);
    }

    /**
     * Initialize the login form with defaults from the general configuration.
     * 
     * Resolves both the default school and default username (via GeneralConfig),
     * applies school rotation by day of week if enabled,
     * and sets the default username if it maps to a valid sticker/animal form.
     */
    @Override
    public void initialize() {
        GeneralConfig config = GeneralConfigManager.getInstance().getConfig();

        String resolvedSchool = resolveInitialSchool(config);
        String resolvedUsername = resolveInitialUsername(config);

        if (TextUtils.isBlank(resolvedSchool)) { 
            resolvedSchool = "None";
        }

        MaterialAutoCompleteTextView schoolInput = findViewById(R.id.school_input);
        MaterialAutoCompleteTextView usernameInput = findViewById(R.id.username_input);

        // Passing false sets the text without filtering, so no dropdown opens during
        // initialization; the password is always cleared.
        schoolInput.setText(resolvedSchool, false);
        usernameInput.setText(resolvedUsername, false);
        passwordInput.setText("");

        // Refreshes the sticker and name explicitly so the card matches the restored username.
        handleUsernameChanged();
    }

    /**
     * Returns the configured username, trimmed, only when the registry knows it as a sticker name;
     * blank, "None" or unknown values give an empty string.
     */
    private String resolveInitialUsername(GeneralConfig config) {
        UserStickerRegistry userStickerRegistry = UserStickerRegistry.getInstance();
        String defaultUsername = config.defaultUsername;

        if (TextUtils.isBlankOrNone(defaultUsername)) {
            defaultUsername = "";
        }

        defaultUsername = defaultUsername.trim();

        if (userStickerRegistry.isStickerUsername(defaultUsername)) { 
            return defaultUsername;
        } else {
            return "";
        }
    }

    private String resolveInitialSchool(GeneralConfig config) {
        String defaultSchool = config.defaultSchool;

        if (config.rotateSchools &&
            config.schoolByDayOfWeek != null &&
            config.schoolByDayOfWeek.length > 0) {

            // getValue runs Monday=1 to Sunday=7; after the shift Monday to Friday map to indexes
            // 0 to 4, Saturday becomes 3 and reuses index 1 (Tuesday's entry), and Sunday becomes
            // 8 and keeps the default school.
            DayOfWeek dayOfWeek = LocalDate.now().getDayOfWeek();
            int dayNumber = dayOfWeek.getValue();
            dayNumber += 1;
            if (dayNumber == 7) { dayNumber = 3; }
            if ((dayNumber >= 2) && (dayNumber <= 6)) {
                int index = dayNumber - 2;
                // A shorter array leaves the default school for the missing days; a blank or
                // "None" entry also falls back to it.
                if (index < config.schoolByDayOfWeek.length) {
                    defaultSchool = config.schoolByDayOfWeek[index];
                    if (TextUtils.isBlankOrNone(defaultSchool)) {
                        defaultSchool = config.defaultSchool;
                    }
                }
            }
        }

        // A blank result becomes "None", the first option of the school dropdown.
        if (TextUtils.isBlank(defaultSchool)) {
            defaultSchool = "None";
        }

        defaultSchool = defaultSchool.trim();

        return defaultSchool;
    }

    private void setupUsernameAutoComplete(Context context) {
        List<String> shownUsernames = UserStickerRegistry.getInstance().getShownUsernames();
        // The cast requires the layout's username view to be a MaterialAutoCompleteTextView.
        UiUtils.setupAutoComplete(context, (MaterialAutoCompleteTextView)usernameInput, shownUsernames);

        TextInputLayout usernameInputLayout = findViewById(R.id.username_input_layout);
        MaterialAutoCompleteTextView usernameInput = findViewById(R.id.username_input);

        usernameInputLayout.setEndIconMode(TextInputLayout.END_ICON_DROPDOWN_MENU);
        usernameInputLayout.setEndIconDrawable(R.drawable.dropdown_arrow);
        // A null tint keeps the arrow drawable's own colors.
        usernameInputLayout.setEndIconTintList(null); 

        // Set after UiUtils.setupAutoComplete, so this sticker adapter is the one the field ends
        // up using.
        UsernameStickerAdapter adapter = new UsernameStickerAdapter(context, shownUsernames);
        usernameInput.setAdapter(adapter);

        usernameInput.setThreshold(0); 
        usernameInput.setThreshold(0);

        // Tapping the field or the end icon makes the adapter list every username by filtering
        // with an empty string, and opens the dropdown even when text is already entered.
        usernameInput.setOnClickListener(v -> {
            adapter.setForceShowAll(true);
            adapter.getFilter().filter("");
            usernameInput.showDropDown();
        });

        usernameInputLayout.setEndIconOnClickListener(v -> {
            adapter.setForceShowAll(true);
            adapter.getFilter().filter("");
            usernameInput.showDropDown();
        });

        // Setting the text without filtering keeps the dropdown from reopening; the text watcher
        // still fires and updates the sticker.
        usernameInput.setOnItemClickListener((parent, view, position, id) -> {
            String selectedUsername = adapter.getItem(position);
            usernameInput.setText(selectedUsername, false);
        });

    }

    private void setupSchoolsAutoComplete(Context context) {
        SchoolDao schoolDao = SchoolDao.getInstance();

        List<String> options = new ArrayList<>();
        // "None" is listed first so the form can be used without a school; resolveSchoolCode turns
        // it into no school code.
        options.add("None");
        options.addAll(schoolDao.getSchoolNames());

        UiUtils.setupAutoComplete(context, (MaterialAutoCompleteTextView)schoolInput, options);

        TextInputLayout schoolInputLayout = findViewById(R.id.school_input_layout);
        schoolInputLayout.setEndIconMode(TextInputLayout.END_ICON_DROPDOWN_MENU);
        schoolInputLayout.setEndIconDrawable(R.drawable.dropdown_arrow);

    }

    private void setupUsernameChangesListener() {
        // Fires on every edit, including programmatic setText calls, so the sticker follows the
        // field.
        usernameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handleUsernameChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    public String getSchoolName() {
        return getFieldText(schoolInput);
    }

    /**
     * Both overrides read the school field at click time, so changing the school after typing
     * still affects the result.
     */
    @Override
    protected String processUsername(String username, String password) {
        String schoolName = getSchoolName();
        return this.usernameScheme.resolveUsername(schoolName, username, password);
    }

    @Override
    protected String processPassword(String username, String password) {
        String schoolName = getSchoolName();
        return this.usernameScheme.resolvePassword(schoolName, username, password);
    }

    private void handleUsernameChanged() {
        String username = getUsername();
        updateByUsername(username);
    }

    /**
     * The name is cleaned as UsernameScheme cleans it on login, so "Lion!" and "lion" show the
     * same sticker; both the info and the resource must exist, otherwise the label is cleared and
     * unknown_sticker is shown.
     */
    private void updateByUsername(String username) {
        username = this.usernameScheme.clean(username);

        UserStickerRegistry registry = UserStickerRegistry.getInstance();
        UserStickerInfo info = registry.getInfo(username);
        String stickerResource = registry.getResourceByUsername(username);

        if (info != null && stickerResource != null) {
            this.animalNameLabel.setText(info.fullName);
            setStickerResource(stickerResource);
        } else {
            this.animalNameLabel.setText("");
            setStickerResource("unknown_sticker");
        }
    }

    /**
     * Builds an asset path such as stickers/lion.png, adding the extension only when missing; when
     * the pool returns null the previous image stays.
     */
    private void setStickerResource(String resource) {
        String path = "stickers/";
        if (!resource.endsWith(".png")) {
            resource += ".png";
        }
        path += resource;

        Bitmap bitmap = this.stickerPool.getFromAssets(path);
        Debug.info("LOGIN", "path: " + path + " bitmap: " + bitmap);

        if (bitmap != null) {
            this.stickerImage.setImageBitmap(bitmap);
        }
    }

}
