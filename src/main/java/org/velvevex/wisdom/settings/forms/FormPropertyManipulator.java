/*
 * Abstract per-type strategy that builds an editor view from a list of options and later sets,
 * reads and watches the value in that same view. Each instance is fixed to one FormPropertyType.
 */
package org.velvevex.wisdom.settings.forms;

import android.content.Context;
import android.view.View;

import java.util.List;

public abstract class FormPropertyManipulator {

    private final FormPropertyType propertyType;

    public FormPropertyManipulator(FormPropertyType propertyType) {
        this.propertyType = propertyType;
    }

    public FormPropertyType getPropertyType() {
        return propertyType;
    }

    public abstract View createEditorView(Context context, List<Object> options);

    public abstract void setValue(View view, Object value, List<Object> options);

    public abstract Object getValue(View view);

    public abstract void addChangeListener(View view, Runnable callback);
}
