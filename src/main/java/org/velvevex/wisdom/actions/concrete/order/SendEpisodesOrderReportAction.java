/*
 * Sends the episode order currently shown in the episode list to the server, together with the
 * current user's id and token. The slugs are read from the activity and wrapped in a
 * StoreOrderRequest, then sent with storeOrder. Success and failure are only logged, and the user
 * sees no message either way.
 */
package org.velvevex.wisdom.actions.concrete.order;

import java.util.List;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.activities.episode_list.EpisodeListActivity;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.server.ServerApiManager;
import org.velvevex.wisdom.server.author.StoreOrderRequest;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.DebugUtils;

public class SendEpisodesOrderReportAction extends WisdomAction {
    public SendEpisodesOrderReportAction() {
        super("SendEpisodesOrderReport");
    }

    @Override
    protected void doExecute(WisdomActivity activity, ActionParameters parameters) throws Exception {
        UserManager userManger = UserManager.getInstance();
        String userId = userManger.getCurrentUserId();
        String token = userManger.getCurrentUserToken();

        // As in the fetch action, this cast requires the action to be run from an
        // EpisodeListActivity.
        EpisodeListActivity episodeListActivity = (EpisodeListActivity) activity;

        List<String> slugs = episodeListActivity.getSlugs();

        Debug.info("ORDER", "When sending report number of slugs " + slugs.size());
        ServerApiManager serverApi = ServerApiManager.getInstance();

        StoreOrderRequest request = new StoreOrderRequest(userId, token, slugs);

        DebugUtils.logList("ACTIONS", "Sending order", slugs, 20);

        // Errors thrown while starting the call and errors reported later through the callback
        // both end in a log entry only.
        try {
            serverApi.storeOrder(request, () -> {
                        Debug.info("ACTIONS", "Sent order");
                    },
                    (errorType, message) ->
                            Debug.error("ACTIONS", "Failed to send order" + message));
        } catch (Exception e) {
            Debug.error("ACTIONS", "Failed to send order", e);
        }
    }
}
