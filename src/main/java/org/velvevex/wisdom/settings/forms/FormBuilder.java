/*
 * Singleton that turns a FormDescriptor into a Form. It walks the descriptor's properties in order
 * and skips those flagged as cheat unless "cheats" mode is on. For each remaining property it gets
 * an editor from FormEditorFactory and adds it to the form, then finalizes label widths as the
 * last step.
 */
package org.velvevex.wisdom.settings.forms;

import android.content.Context;

import org.velvevex.wisdom.facilities.cheats.Cheats;

public class FormBuilder {

    private static volatile FormBuilder instance;

    public static synchronized FormBuilder getInstance() {
        if (instance == null)
            instance = new FormBuilder();
        return instance;
    }

    private FormBuilder() {}

    public Form buildForm(Context context, FormDescriptor descriptor) {
        Form form = new Form(context, descriptor);
        FormEditorFactory factory = FormEditorFactory.getInstance();
        // Read once per build, so a mode change affects only forms built afterwards.
        boolean cheatsEnabled = Cheats.isMode("cheats");
        for (FormPropertyDescriptor propDescr: descriptor.properties) {
            if (propDescr.cheat && !cheatsEnabled)
                continue;
            FormPropertyEditor editor = factory.createEditor(context, propDescr);
            form.addEditor(propDescr, editor);
        }
        form.finalizeLayout();
        return form;
    }
}
