/*
 * Fetches the episode order from the server, applies it to the episode registry and refreshes the
 * episode list screen. doExecute starts an asynchronous readOrder call whose success callback
 * hands the slug list to handleReadOrder. Failures reported through the error callback, or thrown
 * while starting the call, are logged and shown to the user as a toast.
 */
package org.velvevex.wisdom.actions.concrete.order;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.List;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.activities.episode_list.EpisodeListActivity;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.server.ServerApiManager;
import org.velvevex.wisdom.server.author.OrderData;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.DebugUtils;
import org.velvevex.wisdom.utils.DialogUtils;

public class FetchEpisodesOrderFromServerAction extends WisdomAction {
    public FetchEpisodesOrderFromServerAction() {
        super("FetchEpisodesOrderFromServer");
    }

    @Override
    protected void doExecute(WisdomActivity activity, ActionParameters parameters) throws Exception {
        // The cast means this action may only run from an EpisodeListActivity; any other activity
        // throws ClassCastException.
        EpisodeListActivity episodeListActivity = (EpisodeListActivity) activity;
        ServerApiManager serverApi = ServerApiManager.getInstance();

        try {
            serverApi.readOrder(response -> {
                        Debug.info("ACTIONS", "Received order");

                        handleReadOrder(episodeListActivity, response.order);
                    },
                    (errorType, message) -> {
                        Debug.error("ACTIONS", "Failed to read order" + message);
                        DialogUtils.longToast(activity, "Failed to read order from server");
                    });
        } catch (Exception e) {
            Debug.error("ACTIONS", "Failed to send order", e);
            Toast.makeText(activity, "Failed to read order from server", Toast.LENGTH_LONG).show();
        }
    }

    private void handleReadOrder(EpisodeListActivity episodeListActivity, OrderData orderData) {
        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
        List<String> slugs = orderData.slugs;
        DebugUtils.logList("ACTIONS", "Fetched order", slugs, 20);

        // The registry is reordered before the screen refresh is posted, so the refresh sees the
        // new order.
        episodeRegistry.enforceOrder(slugs);

        // The callback may run off the main thread, so the refresh is posted to the main looper,
        // where Android allows view updates.
        new Handler(Looper.getMainLooper()).post(() -> episodeListActivity.refreshData());
    }
}
