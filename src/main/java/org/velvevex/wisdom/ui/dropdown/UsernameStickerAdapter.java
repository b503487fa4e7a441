/*
 * Backs a username dropdown whose rows show the name and, when the sticker registry maps that name
 * to a resource, a sticker image loaded from the app's assets through a bitmap pool. Filtering is
 * a case-insensitive prefix match over a full copy of the names that fills the shown subset, which
 * getCount, getItem and getView all read. Setting forceShowAll before a filter pass makes that
 * single pass show every name; publishing the result clears the flag.
 */
package org.velvevex.wisdom.ui.dropdown;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.data.stickers.UserStickerRegistry;
import org.velvevex.wisdom.utils.BitmapPool;

public class UsernameStickerAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final LayoutInflater inflater;
    private final List<String> allItems;
    private final List<String> filteredItems;
    private final UserStickerRegistry registry;
    private final BitmapPool stickerPool;
    private boolean forceShowAll;

    public UsernameStickerAdapter(Context context, List<String> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.allItems = new ArrayList<>(items);
        this.filteredItems = new ArrayList<>(items);
        this.registry = UserStickerRegistry.getInstance();
        // Each adapter creates its own pool instance, and every sticker lookup for its rows goes
        // through it.
        this.stickerPool = new BitmapPool(2 * 1024);
        this.forceShowAll = false;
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

    @Override
    public long getItemId(int position) {
        // Ids are positions in the current filtered list, so the same name gets a different id
        // after the filter changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder in its tag, which avoids repeating the
        // findViewById lookups on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dropdown_item_with_sticker, parent, false);
            holder = new ViewHolder();
            holder.stickerImage = convertView.findViewById(R.id.sticker_image);
            holder.usernameText = convertView.findViewById(R.id.username_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String username = getItem(position);
        holder.usernameText.setText(username);

        Bitmap sticker = getStickerBitmap(username);
        if (sticker != null) {
            holder.stickerImage.setImageBitmap(sticker);
            holder.stickerImage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the image's space so names stay aligned; a recycled
            // row's previous bitmap stays set but is hidden.
            holder.stickerImage.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private Bitmap getStickerBitmap(String username) {
        String resource = registry.getResourceByUsername(username);
        if (resource == null) {
            return null;
        }

        // The extension is added only when it is missing: resource "cat" and resource "cat.png"
        // both resolve to "stickers/cat.png".
        String fullPath = "stickers/" + (resource.endsWith(".png") ? resource : resource + ".png");
        return stickerPool.getFromAssets(fullPath);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();
                List<String> filtered = new ArrayList<>();

                // Null or empty text, or a pending force, shows all names; otherwise a name is
                // kept when its lowercase form starts with the lowercased text under Locale.ROOT.
                if (forceShowAll || prefix == null || prefix.length() == 0) {
                    filtered.addAll(allItems);
                } else {
                    String prefixStr = prefix.toString().toLowerCase(Locale.ROOT);
                    for (String item : allItems) {
                        if (item.toLowerCase(Locale.ROOT).startsWith(prefixStr)) {
                            filtered.add(item);
                        }
                    }
                }

                results.values = filtered;
                results.count = filtered.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence prefix, FilterResults results) {
                filteredItems.clear();
                if (results.values != null) {
                    filteredItems.addAll((List<String>) results.values);
                }
                notifyDataSetChanged();
                // Cleared after each publish so a force applies to one pass only.
                forceShowAll = false;
            }
        };
    }

    private static class ViewHolder {
        ImageView stickerImage;
        TextView usernameText;
    }
}
