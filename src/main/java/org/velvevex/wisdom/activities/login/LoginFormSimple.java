/*
 * Login form on the simple layout whose default hooks pass credentials through unchanged.
 */
package org.velvevex.wisdom.activities.login;

import android.content.Context;

import org.velvevex.wisdom.R;

public class LoginFormSimple extends LoginForm {

    public LoginFormSimple(Context context) {
        super(context, R.layout.component_login_form_simple);
    }

}
