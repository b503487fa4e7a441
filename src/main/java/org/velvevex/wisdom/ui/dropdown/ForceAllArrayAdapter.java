/*
 * Lists string choices for a dropdown and filters them by a case-insensitive prefix of the typed
 * text, keeping a full copy and a shown subset. Counts and items come from the shown subset, so
 * the list handed to the superclass is not what gets displayed. A caller can set forceShowAll
 * before a filter pass to make that one pass return every item; publishing the result clears the
 * flag again.
 */
package org.velvevex.wisdom.ui.dropdown;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ForceAllArrayAdapter extends ArrayAdapter<String> {

    private final List<String> allItems;
    private final List<String> filteredItems;
    private boolean forceShowAll;

    public ForceAllArrayAdapter(Context context, int layout, List<String> items) {
        super(context, layout, new ArrayList<>(items));
        this.allItems      = new ArrayList<>(items);
        this.filteredItems = new ArrayList<>(items);
        this.forceShowAll  = false;
    }

    public void setForceShowAll(boolean f) {
        this.forceShowAll = f;
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public String getItem(int position) {
        return filteredItems.get(position);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();
                List<String> filtered = new ArrayList<>();
                // Null or empty text, or a pending force, yields every item in its original order.
                if (forceShowAll || prefix == null || prefix.length() == 0) {
                    filtered.addAll(allItems);
                } else {
                    // Example: typed "Jo" keeps "john" and "JOANNA" but not "ajo"; Locale.ROOT
                    // makes the lowercasing independent of the device language.
                    String prefixStr = prefix.toString().toLowerCase(Locale.ROOT);
                    for (String item : allItems) {
                        if (item.toLowerCase(Locale.ROOT).startsWith(prefixStr)) {
                            filtered.add(item);
                        }
                    }
                }
                results.values = filtered;
                results.count  = filtered.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence prefix, FilterResults results) {
                filteredItems.clear();
                if (results.values != null) {
                    filteredItems.addAll((List<String>) results.values);
                }
                notifyDataSetChanged();
                // Reset after publishing so a force covers only a single filter pass.
                forceShowAll = false;
            }
        };
    }
}
