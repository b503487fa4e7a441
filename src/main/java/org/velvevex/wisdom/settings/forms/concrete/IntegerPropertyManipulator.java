/*
 * Edits an integer form property through a single-line numeric EditText. setValue writes an
 * Integer as text and getValue parses the text back. The change listener reports edits only while
 * the text would parse, so a callback that reads getValue gets a number. Empty text counts as 0
 * both ways: setValue(null) writes "0", and getValue of an empty field returns 0.
 */
package org.velvevex.wisdom.settings.forms.concrete;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

import org.velvevex.wisdom.settings.forms.FormPropertyManipulator;
import org.velvevex.wisdom.settings.forms.FormPropertyType;
import org.velvevex.wisdom.utils.UiUtils;

public class IntegerPropertyManipulator extends FormPropertyManipulator {

    public IntegerPropertyManipulator() {
        super(FormPropertyType.INTEGER);
    }

    @Override
    public View createEditorView(Context context, List<Object> possibleValues) {
        EditText editText = new EditText(context);
        // The signed flag lets the keyboard offer a minus sign, so text such as "-" alone can
        // appear mid-edit and the listener has to tolerate it.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setSingleLine(true);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        editText.setLayoutParams(layoutParams);

        UiUtils.setTextFieldBorder(editText);

        return editText;
    }

    @Override
    public Object getValue(View editorView) {
        if (editorView instanceof EditText) {
            EditText editText = (EditText) editorView;
            String text = editText.getText().toString();
            // An emptied field reads as 0 rather than throwing, which matches setValue(null).
            if (text.isEmpty()) {
                return 0;
            }
            try {
                // Text the keyboard accepts can still fail here: "3000000000" exceeds
                // Integer.MAX_VALUE and is rethrown as a RuntimeException.
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                throw new RuntimeException("Invalid integer value: " + text);
            }
        }

        throw new RuntimeException("Editor view type doesn't match when getting value");
    }

    @Override
    public void setValue(View editorView, Object value, List<Object> possibleValues) {
        if (editorView instanceof EditText) {
            EditText editText = (EditText) editorView;
            if (value == null) {
                editText.setText("0");
            } else if (value instanceof Integer) {
                // Setting text on a field that already has a listener fires its TextWatcher, so
                // the callback also runs for values set in code.
                editText.setText(value.toString());
            } else {
                throw new RuntimeException("Invalid value type for integer property: " + value.getClass().getName());
            }
        } else {
            throw new RuntimeException("Editor view type doesn't match when setting value");
        }
    }

    @Override
    public void addChangeListener(View editorView, Runnable listener) {
        if (editorView instanceof EditText) {
            ((EditText) editorView).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // nothing
                }
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // nothing
                }
                @Override
                public void afterTextChanged(Editable editable) {
                    String text = editable.toString();
                    // Empty text still notifies, since getValue turns it into 0. Text like "-"
                    // alone makes parseInt throw, and the callback is skipped until the input is a
                    // valid integer again.
                    if (!text.isEmpty()) {
                        try {
                            Integer.parseInt(text);
                        } catch (NumberFormatException e) {
                            return;
                        }
                    }
                    listener.run();
                }
            });
        } else {
            throw new RuntimeException("Editor view type doesn't match when adding listener");
        }
    }
}
