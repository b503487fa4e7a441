/*
 * Loads sticker entries from a JSON asset, sorts them by Swahili name, and derives usernames,
 * resource names and full names from the two names. Each entry is then indexed under four keys.
 * swahiliNames keeps the sorted order and backs counting, index access and the shown-username
 * list, while infoByKey serves every lookup.
 */
package org.velvevex.wisdom.data.stickers;

import android.content.Context;


import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.facilities.files.FileSystemManager;
import org.velvevex.wisdom.utils.Debug;

public class UserStickerRegistryDefault extends WisdomFacility implements UserStickerRegistry
{
    public UserStickerRegistryDefault(Context context) {
        super(FACILITY_NAME, context);
    }

    @Override
    public void doSetup() {
        FileSystemManager fileSystemManager = FileSystemManager.getInstance();
        StickersDescriptor descriptor = fileSystemManager.readJsonFromAssets(
                "config/StickersDescriptor.json", StickersDescriptor.class);

        List<UserStickerInfo> infos = descriptor.items;
        // String.compareTo orders by char values, so index order is by Swahili name with
        // upper-case letters sorting before lower-case.
        infos.sort((Comparator<UserStickerInfo>) (o1, o2) -> o1.swahiliName.compareTo(o2.swahiliName));

        for (UserStickerInfo info: infos) {
            // Must precede the puts, since username and shownUsername are only set here.
            resolveInfo(info);
            swahiliNames.add(info.swahiliName);
            // A later sticker overwrites an earlier one on any shared key, even across kinds, such
            // as one sticker's English name matching another's username.
            infoByKey.put(info.englishName, info);
            infoByKey.put(info.swahiliName, info);
            infoByKey.put(info.username, info);
            infoByKey.put(info.shownUsername, info);
        }
    }

    private UserStickerInfo resolveInfo(UserStickerInfo info) {
        // Example: Swahili "Simba Mweupe" with English "Lion" gives "simba mweupe", "simbamweupe",
        // "sticker_lion" and "Simba Mweupe - Lion".
        info.shownUsername = info.swahiliName.toLowerCase();
        info.username = info.shownUsername.replaceAll("\\s+","");
        info.resourceName = "sticker_" + info.englishName.toLowerCase();
        info.fullName = info.swahiliName + " - " + info.englishName;
        return info;
    }

    @Override
    public UserStickerInfo getInfo(String nameOrUsername) {
        return infoByKey.get(nameOrUsername);
    }

    @Override
    public int getStickerCount() {
        return swahiliNames.size();
    }

    @Override
    public UserStickerInfo getInfoAt(int stickerIndex) {
        // Index must be from zero to getStickerCount() minus one; the Swahili name then resolves
        // to its entry.
        String swahiliName = swahiliNames.get(stickerIndex);
        return infoByKey.get(swahiliName);
    }

    @Override
    public String getResourceByUsername(String username) {
        UserStickerInfo info = getInfo(username);
        return info == null ? null : info.resourceName;
    }

    @Override
    public List<String> getShownUsernames() {
        List<String> names = new ArrayList<>();
        for (String swahiliName: swahiliNames) {
            Debug.info("NAME", swahiliName);
            names.add(infoByKey.get(swahiliName).shownUsername);
        }
        return names;
    }

    @Override
    public boolean isStickerUsername(String username) {
        if (username == null)
            return false;

        UserStickerInfo info = infoByKey.get(username);
        // The equality check rejects entries found by English, Swahili or shown name, so only the
        // derived space-free username returns true.
        return info != null && username.equals(info.username);
    }

    /**
     * Sorted Swahili names, which double as the keys that map an index back to its entry.
     */
    private final List<String> swahiliNames = new ArrayList<>();
    private final Map<String, UserStickerInfo> infoByKey = new HashMap<>();
}
