/*
 * Logs a student in online and checks the main map three ways: the slugs read from the local DAOs,
 * the adapter's item count and the InstanceCreated updates the server stored. It then deletes the
 * device's snapshot files and logs in again, so the map has to be rebuilt from the server's
 * updates and must show the same slugs. The test ends by logging in as a coordinator, whose login
 * must lead to the settings screen. mapSlugs is package-private so OfflineLoginTest can reuse it.
 */
package org.velvevex.wisdom.login;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.activities.settings.SettingsScreenActivity;
import org.velvevex.wisdom.data.instance.EpisodeInstanceDao;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.updates.DataUpdatesManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class OnlineLoginTest {
    /**
     * The assertions compare whole lists, so both the map anchors and the server's InstanceCreated
     * updates must follow this exact order.
     */
    private static final List<String> FIRST_G1_EPISODES = List.of("CountingObjectsA", "AddingApplesA", "ShapesAroundA");

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void studentGetsCommittedEpisodesThatALaterLoginRecoversFromTheServerAndCoordinatorGetsSettings() throws Exception {
        AppDriver.startServer();
        AppDriver.setWifi(true);
        AppDriver.typeLogin(AppDriver.launch(), "student1", "pass1234");
        GameActivity map = AppDriver.follow(GameActivity.class);

        assertEquals(FIRST_G1_EPISODES, mapSlugs());
        // The adapter count checks that the visible map matches the three anchors read from the
        // DAOs.
        assertEquals(3, ((RecyclerView) map.findViewById(R.id.tile_map_recycler_view)).getAdapter().getItemCount());
        assertEquals(FIRST_G1_EPISODES, createdSlugs(StubServer.storedUpdates("student1")));

        // This device loses its copy of the student's data: the next login rebuilds the map from the server's updates
        LoginPageActivity login = LogoutTest.logout(map);
        // Only the snapshot files go, so after this logout the device keeps no copy of the map it
        // could rebuild from.
        DataUpdatesManager.getInstance().deleteAllSnapshotFiles("student1");
        AppDriver.typeLogin(login, "student1", "pass1234");
        map = AppDriver.follow(GameActivity.class);

        assertEquals(FIRST_G1_EPISODES, mapSlugs());
        // Pins how many updates the server holds for student1 after both logins.
        assertEquals(9, StubServer.storedUpdates("student1").size());

        AppDriver.typeLogin(LogoutTest.logout(map), "coordinator1", "pass1234");
        // Reaching SettingsScreenActivity is itself the check that a coordinator lands on
        // settings.
        AppDriver.follow(SettingsScreenActivity.class);
    }

    /**
     * Walks the "Main" map's anchors by index from 0 to getAnchorCount, turns each anchor into its
     * instance id and that id into an episode slug, so the list follows anchor order and is empty
     * when the map has no anchors.
     */
    static List<String> mapSlugs() {
        MapDao mapDao = MapDao.getInstance();
        List<String> slugs = new ArrayList<>();
        for (int i = 0; i < mapDao.getAnchorCount("Main"); i++) {
            String instanceId = mapDao.getInstanceId("Main", mapDao.getAnchorId("Main", i));
            slugs.add(EpisodeInstanceDao.getInstance().getSlugByInstanceId(instanceId));
        }
        return slugs;
    }

    /**
     * Keeps only InstanceCreated updates, in the order given; their "data" field holds JSON as a
     * string, so it is parsed a second time to read "slug".
     */
    private static List<String> createdSlugs(List<JsonObject> updates) {
        List<String> slugs = new ArrayList<>();
        for (JsonObject update : updates) {
            if (update.get("updateType").getAsString().equals("InstanceCreated")) {
                slugs.add(JsonParser.parseString(update.get("data").getAsString()).getAsJsonObject().get("slug").getAsString());
            }
        }
        return slugs;
    }
}
