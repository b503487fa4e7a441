/*
 * Edits a string form property with one of two editors, chosen by whether allowed values are
 * supplied: a bordered single-line EditText for free text, or a Spinner listing each allowed value
 * as a string. getValue, setValue and addChangeListener branch on the concrete view type, so they
 * work with whichever editor createEditorView returned. getValue returns a String in both
 * branches. setValue throws for a non-String value and treats null as the empty string.
 */
package org.velvevex.wisdom.settings.forms.concrete;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.List;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.settings.forms.FormPropertyManipulator;
import org.velvevex.wisdom.settings.forms.FormPropertyType;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.UiUtils;

/**
 * String property manipulator.
 * Uses a dropdown when possible values are given, otherwise a text field.
 */
public class StringPropertyManipulator extends FormPropertyManipulator {

    public StringPropertyManipulator() {
        super(FormPropertyType.STRING);
    }

    @Override
    public View createEditorView(Context context, List<Object> possibleValues) {
        // Null and empty lists both fall back to free text, so a dropdown always has at least one
        // item and getSelectedItem has an entry to return.
        if (possibleValues == null || possibleValues.isEmpty()) {
            return createTextFieldView(context);
        } else {
            return createDropdownView(context, possibleValues);
        }
    }

    private View createTextFieldView(Context context) {
        EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setSingleLine(true);
        UiUtils.setTextFieldBorder(editText);
        // 48dp is converted to pixels for the device density, so the field's minimum height
        // matches the dropdown's fixed 48dp height.
        editText.setMinHeight(UiUtils.dpToPx(context, 48));
        return editText;
    }

    private View createDropdownView(Context context, List<Object> possibleValues) {
        AppCompatSpinner spinner = new AppCompatSpinner(context, Spinner.MODE_DROPDOWN);

        spinner.setBackgroundResource(R.drawable.spinner_background);
        spinner.setPaddingRelative(
                UiUtils.dpToPx(context, 16), 0,
                UiUtils.dpToPx(context, 64), 0);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                UiUtils.dpToPx(context, 48));
        spinner.setLayoutParams(layoutParams);

        String[] items = new String[possibleValues.size()];
        for (int i = 0; i < possibleValues.size(); i++) {
            // String.valueOf turns each allowed value, of any type, into its text. setValue later
            // matches against these strings, so a value is selected only if it equals that string
            // form.
            items[i] = String.valueOf(possibleValues.get(i));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                context, R.layout.spinner_item, items);

        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);
        // Size and place the dropdown once the spinner has been laid out
        spinner.post(() -> {
            // getWidth and getHeight are 0 before layout. Once they are read here, the popup
            // matches the spinner's width and opens just below it, because the vertical offset
            // equals the spinner's height.
            spinner.setDropDownWidth(spinner.getWidth());
            spinner.setDropDownVerticalOffset(spinner.getHeight());
            spinner.setDropDownHorizontalOffset(-UiUtils.dpToPx(context, 14));
        });

        return spinner;
    }

    private View findSpinner(View parent) {
        // Returns the Spinner kept in the view's tag; the cast throws ClassCastException if the
        // tag holds another type.
        return (Spinner) parent.getTag();
    }

    @Override
    public Object getValue(View editorView) {
        if (editorView instanceof Spinner) {
            // The adapter holds only strings, so toString returns the selected entry's text.
            return ((Spinner) editorView).getSelectedItem().toString();
        } else if (editorView instanceof EditText) {
            EditText editText = (EditText) editorView;
            String text = editText.getText().toString();
            return text;
        }
        throw new RuntimeException("Editor view type doesn't match when getting value");
    }

    @Override
    public void setValue(View editorView, Object value, List<Object> possibleValues) {
        if (value == null) {
            value = "";
        }
        // The value's type is checked before the view's, so a wrong value type throws even when
        // the view is not recognized.
        if (!(value instanceof String)) {
            throw new RuntimeException("Invalid value type for string property: " + value.getClass().getName());
        }
        String strValue = (String) value;
        Spinner spinner = null;
        EditText editText = null;

        if (editorView instanceof Spinner) {
            spinner = (Spinner) editorView;
        } else if (editorView instanceof FrameLayout) {
            // A FrameLayout is expected to carry its Spinner in the tag, which findSpinner reads.
            spinner = (Spinner) findSpinner(editorView);
        } else if (editorView instanceof EditText) {
            editText = (EditText) editorView;
        }

        if (editText != null) {
            editText.setText(strValue);
            return;
        }

        if (spinner != null) {
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
            // A linear search selects the first entry equal to the value. When nothing matches,
            // the current selection stays as it was and no error is raised.
            for (int i = 0; i < adapter.getCount(); i++) {
                String item = adapter.getItem(i);
                if (item != null && item.equals(strValue)) {
                    spinner.setSelection(i);
                    break;
                }
            }
            return;
        }

        // Unlike the other methods, an unrecognized view here is only logged, not thrown.
        Debug.error("SETTINGS", "Editor view type doesn't match when setting value");
    }

    @Override
    public void addChangeListener(View editorView, Runnable listener) {
        // A view that is neither a Spinner nor an EditText gets no listener and raises no error.
        if (editorView instanceof Spinner) {
            ((Spinner) editorView).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    listener.run();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else if (editorView instanceof EditText) {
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
                    // Every text change notifies, including an emptied field, since any text is a
                    // valid string value.
                    listener.run();
                }
            });
        }
    }
}
