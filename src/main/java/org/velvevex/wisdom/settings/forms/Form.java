/*
 * Builds a vertical settings form view: a title, then one row per property that pairs a bold label
 * with the view supplied by a FormPropertyEditor. Editors are kept under their property names, so
 * values can be set and read by name. One PropertyChangeListener is shared by all editors, and it
 * can be set before or after editors are added, because both paths hand it to each editor. Callers
 * add every editor with addEditor and then call finalizeLayout, which gives every label the width
 * of the widest so that the editor column lines up.
 */
package org.velvevex.wisdom.settings.forms;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.velvevex.wisdom.utils.AssociativeArray;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.UiUtils;

public class Form {

    private final Context context;
    private final FormDescriptor descriptor;
    private final LinearLayout container;
    /**
     * Editors keyed by property name; setListener also walks them by index.
     */
    private final AssociativeArray<String, FormPropertyEditor> editors;
    /**
     * Labels of every added row, kept so finalizeLayout can resize them to a common width.
     */
    private final List<TextView> labels;
    /**
     * Null until setListener is called; kept so that editors added later receive it too.
     */
    private PropertyChangeListener listener;

    /**
     * The title is added here, before any addEditor call, so it always sits above every property
     * row.
     */
    public Form(Context context, FormDescriptor descriptor) {
        this.context = context;
        this.descriptor = descriptor;
        container = createContainer();
        editors = new AssociativeArray<>();
        labels = new ArrayList<>();
        addTitle();
    }

    public View getMainView() {
        return container;
    }

    public FormDescriptor getDescriptor() { return descriptor; }

    /**
     * Returns null when no editor has that name, for example a cheat property that FormBuilder
     * skipped.
     */
    public FormPropertyDescriptor getPropertyDescriptor(String propertyName) {
        FormPropertyEditor editor = editors.getByKey(propertyName);
        if (editor == null) {
            return null;
        }
        return editor.getDescriptor();
    }

    /**
     * An unknown name is logged and ignored rather than thrown, so setting a missing property does
     * nothing.
     */
    public void setValue(String propertyName, Object value) {
        FormPropertyEditor editor = editors.getByKey(propertyName);
        if (editor == null) {
            Debug.error("SETTINGS", "No such property editor '" + propertyName + "'");
            return;
        }
        Debug.info("SETTINGS", "Set property '" + propertyName + "' to " + value);
        editor.setValue(value);
    }

    /**
     * Returns null both for an unknown name and when the editor itself yields null, and callers
     * cannot tell the two cases apart.
     */
    public Object getValue(String propertyName) {
        FormPropertyEditor editor = editors.getByKey(propertyName);
        if (editor == null) {
            return null;
        }
        return editor.getValue();
    }

    /**
     * Places a spacer of 20, the title, then a spacer of 10 at the top of the container.
     */
    private void addTitle() {
        View spacer1 = UiUtils.createVerticalSpacer(context, 20);
        container.addView(spacer1);
        TextView title = createTitle(context);
        container.addView(title);
        View spacer2 = UiUtils.createVerticalSpacer(context, 10);
        container.addView(spacer2);
    }

    /**
     * Creates the label, wraps it with the editor view in a horizontal row, registers the editor
     * under the descriptor name and appends the row. A listener that is already set is given to
     * the new editor, because setListener reaches only the editors that exist when it is called.
     */
    public void addEditor(FormPropertyDescriptor editorDescriptor, FormPropertyEditor editor) {
        String name = editorDescriptor.name;
        TextView nameView = createLabel(context, editorDescriptor);
        labels.add(nameView);
        View editorContainer = editor.getEditorView();
        View wrapper = wrapPropertyRow(context, nameView, editorContainer);
        editors.add(name, editor);
        container.addView(wrapper);
        if (listener != null)
            editor.setListener(listener);
    }

    /**
     * Measures each label with 0,0 specs, which is an unconstrained measure, and sets every label
     * to the largest width found. For example, labels 120 and 180 px wide both become 180. Run
     * this after the last addEditor; with no labels nothing changes.
     */
    public void finalizeLayout() {
        int maxWidth = 0;
        for (TextView label: labels) {
            label.measure(0, 0);
            int width = label.getMeasuredWidth();
            if (width > maxWidth)
                maxWidth = width;
        }
        for (TextView label: labels) {
            // Never null here, because wrapPropertyRow gave every label LinearLayout params.
            ViewGroup.LayoutParams params = label.getLayoutParams();
            params.width = maxWidth;
            label.setLayoutParams(params);
        }
    }

    /**
     * Replaces any earlier listener on every current editor; editors added later get it in
     * addEditor.
     */
    public void setListener(PropertyChangeListener listener) {
        this.listener = listener;
        int size = editors.size();
        for (int i = 0; i < size; ++i) {
            FormPropertyEditor editor = editors.get(i);
            editor.setListener(listener);
        }
    }

    private LinearLayout createContainer() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        // setPadding takes raw pixels, not dp.
        container.setPadding(16, 30, 16, 30);
        return container;
    }

    private TextView createTitle(Context context) {
        TextView title = new TextView(context);
        title.setText(descriptor.displayName);
        // setTextSize(float) is read as sp, which matches the sp unit given explicitly for the
        // labels.
        title.setTextSize(28);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, 10, 0, 30);
        return title;
    }

    private TextView createLabel(Context context, FormPropertyDescriptor propertyDescriptor) {
        TextView label = new TextView(context);
        label.setText(propertyDescriptor.displayName);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        label.setTypeface(null, Typeface.BOLD);
        return label;
    }

    private View wrapPropertyRow(Context context, TextView label, View editorContainer) {
        LinearLayout container = createRowPane(context);

        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The right margin of 32 px separates the label from its editor.
        labelParams.setMargins(0, 0, 32, 0);
        label.setLayoutParams(labelParams);

        // A width of zero with weight 1 lets the editor fill all the horizontal space left after
        // the label.
        LinearLayout.LayoutParams editorParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        editorContainer.setLayoutParams(editorParams);

        container.addView(label);
        container.addView(editorContainer);

        return container;
    }

    private LinearLayout createRowPane(Context context) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        containerParams.setMargins(0, 0, 0, 16);
        container.setLayoutParams(containerParams);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setPadding(12, 12, 12, 12);

        // Converts 60 dp to pixels. For example, density 2.0 gives 120 px, and the int cast drops
        // any fraction.
        int minHeightDp = 60;
        float density = context.getResources().getDisplayMetrics().density;
        int minHeight = (int) (minHeightDp * density);
        container.setMinimumHeight(minHeight);

        return container;
    }
}
