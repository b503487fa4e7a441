/*
 * Checks the round trip of the teacher's episode order with the stub server. The list's current
 * order is sent, and the server must then return the same order. A changed order stored directly
 * through the API must appear in the list after a fetch. With the server stopped, the fetch shows
 * a failure toast and the send logs a failure while the list keeps its order. storedOrder turns
 * the asynchronous read into a blocking call by polling.
 */
package org.velvevex.wisdom.episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.activities.episode_list.EpisodeListActivity;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.server.ServerApiManager;
import org.velvevex.wisdom.server.author.StoreOrderRequest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class EpisodesOrderTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void listOrderIsSentAndAChangedOrderIsFetchedBackIntoTheList() throws Exception {
        AppDriver.startServer();
        EpisodeListActivity list = EpisodeScreens.openEpisodeListAsTeacher();
        // A copy, so the expected order stays fixed whatever the list shows later.
        List<String> shown = new ArrayList<>(list.getSlugs());

        EpisodeScreens.runAction(list, "Send episodes order report");
        AppDriver.waitUntil("the stand-in to hold the list's order", () -> shown.equals(storedOrder()), 10000);

        // Another teacher moves the grade 2 episodes in front of grade 1's
        List<String> changed = new ArrayList<>(shown.subList(7, 11));
        changed.addAll(shown.subList(0, 7));
        changed.addAll(shown.subList(11, shown.size()));
        UserManager users = UserManager.getInstance();
        // No callbacks are passed; the result is checked by polling the server instead.
        ServerApiManager.getInstance().storeOrder(new StoreOrderRequest(users.getCurrentUserId(), users.getCurrentUserToken(), changed), null, null);
        AppDriver.waitUntil("the changed order to be stored", () -> changed.equals(storedOrder()), 10000);

        EpisodeScreens.runAction(list, "Fetch episodes order from server");
        AppDriver.waitUntil("the list to show the fetched order", () -> changed.equals(list.getSlugs()), 10000);
        // Row 0 is now Grade 2's title, so row 1 holds the first grade 2 episode.
        assertEquals("SkipCountingA", EpisodeScreens.row(list, 1).slugName.getText().toString());

        // With the stand-in gone, fetching says so and sending logs the failure
        StubServer.stop();
        EpisodeScreens.runAction(list, "Fetch episodes order from server");
        AppDriver.waitUntil("the failure toast", () -> "Failed to read order from server".equals(ShadowToast.getTextOfLatestToast()), 20000);
        EpisodeScreens.runAction(list, "Send episodes order report");
        AppDriver.waitUntil("the logged failure", () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("Failed to send order")), 20000);
        // Neither failure changed the list, which still shows the last fetched order.
        assertEquals(changed, list.getSlugs());
    }

    /** The order that author/read_order answers now, or null. */
    private static List<String> storedOrder() {
        AtomicReference<List<String>> order = new AtomicReference<>();
        // On error the reference gets an empty list so the wait still ends; callers comparing it
        // with an order just poll again.
        ServerApiManager.getInstance().readOrder(response -> order.set(response.order.slugs), (error, message) -> order.set(List.of()));
        AppDriver.waitUntil("read_order to answer", () -> order.get() != null, 10000);
        return order.get();
    }
}
