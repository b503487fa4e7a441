/*
 * Singleton that maps property types to manipulators and produces FormPropertyEditor instances.
 * createEditor resolves the descriptor's type name and merges its static options with named
 * options fetched from GeneralConfigManager. It then has the manipulator build the view and wraps
 * descriptor, manipulator and view in one editor.
 */
package org.velvevex.wisdom.settings.forms;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velvevex.wisdom.facilities.general.GeneralConfigManager;
import org.velvevex.wisdom.settings.forms.concrete.BooleanPropertyManipulator;
import org.velvevex.wisdom.settings.forms.concrete.IntegerPropertyManipulator;
import org.velvevex.wisdom.settings.forms.concrete.StringPropertyManipulator;

public class FormEditorFactory {

    private static volatile FormEditorFactory instance;

    public static synchronized FormEditorFactory getInstance() {
        if (instance == null)
            instance = new FormEditorFactory();
        return instance;
    }

    private final Map<FormPropertyType, FormPropertyManipulator> manipulatorByType;

    /**
     * Only STRING, INTEGER and BOOLEAN are registered, so FLOAT resolves as a type but has no
     * manipulator, and createEditor throws for it.
     */
    private FormEditorFactory() {
        manipulatorByType = new HashMap<>();
        manipulatorByType.put(FormPropertyType.STRING, new StringPropertyManipulator());
        manipulatorByType.put(FormPropertyType.INTEGER, new IntegerPropertyManipulator());
        manipulatorByType.put(FormPropertyType.BOOLEAN, new BooleanPropertyManipulator());
    }

    public FormPropertyEditor createEditor(Context context, FormPropertyDescriptor propertyDescriptor) throws RuntimeException {
        // getByName throws for an unknown type name before the map is consulted.
        FormPropertyType type = FormPropertyType.getByName(propertyDescriptor.type);
        FormPropertyManipulator manipulator = manipulatorByType.get(type);
        if (manipulator == null) {
            throw new RuntimeException("Property " + type + " is not supported");
        }
        List<Object> options = propertyDescriptor.options;
        if (propertyDescriptor.namedOptions != null) {
            // Copies into a new list so that appending named options never alters the descriptor's
            // own list. For example, static [a, b] plus named [c] gives [a, b, c], while the
            // descriptor keeps [a, b].
            options = options == null ? new ArrayList<>() : new ArrayList<>(options);
            List<Object> moreOptions = GeneralConfigManager.getInstance().getOptions(propertyDescriptor.namedOptions);
            if (moreOptions != null) {
                options.addAll(moreOptions);
            }
        }
        // The merged options go only to view creation.
        View container = manipulator.createEditorView(context, options);
        if (container == null) {
            throw new RuntimeException("Failed to create editor for " + propertyDescriptor.name);
        }
        return new FormPropertyEditor(propertyDescriptor, manipulator, container);
    }
}
