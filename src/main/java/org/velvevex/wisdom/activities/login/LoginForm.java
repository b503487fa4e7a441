/*
 * Abstract vertical form that inflates a given layout, binds six views by fixed ids and forwards
 * button and link clicks to a LoginListener. A login click reads both fields trimmed, passes them
 * through the processUsername and processPassword hooks, and hands the results to the listener;
 * subclasses override these hooks to rewrite credentials. Every layout passed in must contain
 * views with all six ids.
 */
package org.velvevex.wisdom.activities.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import org.velvevex.wisdom.R;

public abstract class LoginForm extends LinearLayout {

    /**
     * Null until setLoginListener is called; both notify methods return early while it is null.
     */
    private LoginListener loginListener;

    protected TextView usernameInput;
    protected TextView passwordInput;
    protected MaterialButton loginButton;
    protected TextView errorMessageText;
    protected ProgressBar progressBar;
    protected TextView reloginLink;

    protected LoginForm(Context context, int layoutId) {
        super(context);
        init(context, layoutId);
    }

    /**
     * Runs inside the superclass constructor, so overrides of resolveComponents or
     * setupLoginHandler execute before a subclass constructor body and cannot rely on subclass
     * fields.
     */
    private void init(Context context, int layoutId) {
        setOrientation(LinearLayout.VERTICAL);

        if (layoutId > 0) {
            LayoutInflater.from(context).inflate(layoutId, this, true);
        }

        resolveComponents();
        setupLoginHandler();
    }

    protected void setupLoginHandler() {
        loginButton.setOnClickListener(v -> notifyLoginRequest());
        reloginLink.setOnClickListener(v -> notifyReloginRequest());
    }

    protected void notifyLoginRequest() {
        if (loginListener == null) { return; }

        String username = getUsername();
        String password = getPassword();

        // Both hooks receive the raw trimmed pair, so processPassword never sees the rewritten
        // username.
        String processedUsername = processUsername(username, password);
        String processedPassword = processPassword(username, password);

        loginListener.onLoginRequested(processedUsername, processedPassword);
    }

    protected void notifyReloginRequest() {
        if (loginListener == null) { return; }

        loginListener.onReloginRequested();
    }

    protected void resolveComponents() {
        usernameInput = findViewById(R.id.username_input);
        passwordInput = findViewById(R.id.password_input);
        loginButton = findViewById(R.id.login_button);
        errorMessageText = findViewById(R.id.error_message);
        progressBar = findViewById(R.id.progress_bar);
        reloginLink = findViewById(R.id.relogin_link);
    }

    protected String processUsername(String username, String password) {
        return username;
    }

    protected String processPassword(String username, String password) {
        return password;
    }

    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    public String getUsername() {
        return getFieldText(usernameInput);
    }

    public String getPassword() {
        return getFieldText(passwordInput);
    }

    /**
     * Returns the trimmed text, or an empty string when the view holds no text, so callers never
     * receive null.
     */
    protected String getFieldText(TextView textView) {
        String string = "";
        if (textView.getText() != null) {
            string = textView.getText().toString().trim();
        }
        return string;
    }

    public void showErrorMessage(String message) {
        errorMessageText.setText(message);
        errorMessageText.setVisibility(VISIBLE);
    }

    public void showErrorMessage(int stringResourceId) {
        errorMessageText.setText(stringResourceId);
        errorMessageText.setVisibility(VISIBLE);
    }

    public void hideErrorMessage() {
        errorMessageText.setVisibility(GONE);
    }

    /**
     * Disables the inputs and button while a request is pending, so a second click cannot start
     * another login.
     */
    public void setLoadingState(boolean loading) {
        loginButton.setEnabled(!loading);
        usernameInput.setEnabled(!loading);
        passwordInput.setEnabled(!loading);
        progressBar.setVisibility(loading ? VISIBLE : GONE);
    }

    /**
     * The link is shown only when the argument is true.
     */
    public void setReloginLinkVisibility(boolean initialUser) {
        reloginLink.setVisibility(initialUser ? VISIBLE : GONE);
    }

    public void initialize() {}
}
