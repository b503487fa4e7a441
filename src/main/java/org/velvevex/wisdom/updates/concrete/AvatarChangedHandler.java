/*
 * Applies an avatar change update by decoding its outfit selections into an attachment-to-outfit
 * map and storing each pair through the avatar store. An outfit decoded as null is passed on
 * unchanged.
 */
package org.velvevex.wisdom.updates.concrete;

import java.util.Map;

import org.velvevex.wisdom.data.avatar.AvatarDao;
import org.velvevex.wisdom.updates.DataUpdate;
import org.velvevex.wisdom.updates.DataUpdateHandler;

public class AvatarChangedHandler implements DataUpdateHandler {


  @Override
  public boolean handleUpdate(DataUpdate generalUpdate) {

    AvatarChangeUpdate update = (AvatarChangeUpdate) generalUpdate;

    Map<String, String> selectedOutfits = update.resolveSelection();

    AvatarDao dao = AvatarDao.getInstance();
    for (String attachment : selectedOutfits.keySet()) {
      String module = selectedOutfits.get(attachment);
      dao.setSelectedOutfit(attachment, module);
    }

    return true;
  }
}
