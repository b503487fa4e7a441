/*
 * Edits a boolean form property through a Material switch: createEditorView builds the switch,
 * setValue and getValue move a Boolean in and out of its checked state, and addChangeListener
 * wires a callback to toggles. Every method other than creation expects the view made by
 * createEditorView and throws a RuntimeException for any other view.
 */
package org.velvevex.wisdom.settings.forms.concrete;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.List;

import org.velvevex.wisdom.settings.forms.FormPropertyManipulator;
import org.velvevex.wisdom.settings.forms.FormPropertyType;

public class BooleanPropertyManipulator extends FormPropertyManipulator {

    public BooleanPropertyManipulator() {
        super(FormPropertyType.BOOLEAN);
    }

    @Override
    public View createEditorView(Context context, List<Object> possibleValues) {
        SwitchMaterial switchView = new SwitchMaterial(context);
        // A new switch starts unchecked, the same state that setValue uses for a null value.
        switchView.setChecked(false);
        return switchView;
    }

    @Override
    public Object getValue(View editorView) {
        if (editorView instanceof SwitchMaterial) {
            return ((SwitchMaterial) editorView).isChecked();
        }

        throw new RuntimeException("Editor view type doesn't match when getting value");
    }

    @Override
    public void setValue(View editorView, Object value, List<Object> possibleValues) {
        if (editorView instanceof SwitchMaterial) {
            SwitchMaterial switchView = (SwitchMaterial) editorView;
            if (value == null) {
                switchView.setChecked(false);
            } else if (value instanceof Boolean) {
                switchView.setChecked((Boolean) value);
            } else {
                throw new RuntimeException("Invalid value type for boolean property: " + value.getClass().getName());
            }
        } else {
            throw new RuntimeException("Editor view type doesn't match when setting value");
        }
    }

    /**
     * setOnCheckedChangeListener keeps one listener per switch, so a second call replaces the
     * first. A later setChecked that changes the state also runs the callback, not only user taps.
     */
    @Override
    public void addChangeListener(View editorView, Runnable listener) {
        if (editorView instanceof SwitchMaterial) {
            ((SwitchMaterial) editorView).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    listener.run();
                }
            });
        } else {
            throw new RuntimeException("Editor view type doesn't match when setting value");
        }
    }
}
