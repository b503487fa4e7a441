/*
 * Binds one property descriptor to its manipulator and to the view that manipulator built, and
 * delegates reads and writes of the value to the manipulator. On each change the manipulator
 * reports, it sends the single listener a PropertyChangeEvent named after the property, carrying
 * the current value as the new value and null as the old one.
 */
package org.velvevex.wisdom.settings.forms;

import android.view.View;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class FormPropertyEditor {

    private final FormPropertyDescriptor descriptor;
    private final FormPropertyManipulator manipulator;
    private final View editorView;

    private PropertyChangeListener listener;
    /**
     * Taken from descriptor.options rather than the merged list the factory used to build the
     * view, and passed to the manipulator on every setValue.
     */
    private List<Object> options;

    public FormPropertyEditor(FormPropertyDescriptor descriptor, FormPropertyManipulator manipulator, View editorView) {
        this.descriptor = descriptor;
        this.manipulator = manipulator;
        this.editorView = editorView;
        options = descriptor.options;
        // Registered once here, so the listener can be swapped later without registering again.
        manipulator.addChangeListener(editorView, () -> notifyListener());
    }

    public void setListener(PropertyChangeListener listener) {
        this.listener = listener;
    }

    private void notifyListener() {
        if (listener == null) {
            return;
        }
        Object value = manipulator.getValue(editorView);
        String propName = descriptor.name;
        PropertyChangeEvent event = new PropertyChangeEvent(this, propName, null, value);
        listener.propertyChange(event);
    }

    public View getEditorView() {
        return editorView;
    }

    public FormPropertyDescriptor getDescriptor() {
        return descriptor;
    }

    public void setValue(Object value) {
        manipulator.setValue(editorView, value, options);
    }

    public Object getValue() {
        return manipulator.getValue(editorView);
    }
}
