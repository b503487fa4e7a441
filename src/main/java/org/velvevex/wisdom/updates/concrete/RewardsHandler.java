/*
 * Decodes a rewards update into reward objects and unlocks each reward of type "Outfit" on the
 * avatar by its name. Other reward types are ignored, and the handler always reports success.
 */
package org.velvevex.wisdom.updates.concrete;

import java.util.List;

import org.velvevex.wisdom.data.avatar.AvatarDao;
import org.velvevex.wisdom.facilities.rewards.Reward;
import org.velvevex.wisdom.updates.DataUpdate;
import org.velvevex.wisdom.updates.DataUpdateHandler;

public class RewardsHandler implements DataUpdateHandler {


  @Override
  public boolean handleUpdate(DataUpdate generalUpdate) {

    RewardsUpdate rewardsUpdate = (RewardsUpdate) generalUpdate;

    // resolveRewards never returns null, so an update without rewards loops zero times.
    List<Reward> rewards = rewardsUpdate.resolveRewards();
    AvatarDao avatarDao = AvatarDao.getInstance();

    for (Reward reward : rewards) {
      String rewardType = reward.getType();
      String rewardContent = reward.getName();
      if (rewardType.equals("Outfit")) {
        avatarDao.unlockOutfit(rewardContent);
      }

    }

    return true;
  }
}
