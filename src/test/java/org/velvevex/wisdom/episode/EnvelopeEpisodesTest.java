/*
 * Checks that envelope episodes run from the bundled content and leave map progress alone. A map
 * episode is started and aborted first. Then the ShowMemoryUsage action loads an envelope page,
 * and the finish tracked on it must add no stored update, no anchor and no finish for the aborted
 * episode's scope. A second action, RunTestEpisode, only has its loaded URL checked.
 */
package org.velvevex.wisdom.episode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.actions.WisdomActionManager;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.data.progress.EpisodeProgressDao;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class EnvelopeEpisodesTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void envelopeEpisodesRunFromTheBundledContentAndLeaveTheMapAlone() throws Exception {
        AppDriver.startServer();
        GameActivity game = Page.loginToMap();
        Page.start(game, 0);
        // The map episode is aborted, so a finish counted for it below could only have come from
        // the envelope.
        Page.post(game, "{\"type\":\"AbortEpisode\"}");
        String instanceId = MapDao.getInstance().getInstanceId("Main", "0");
        EpisodeProgressDao progress = EpisodeProgressDao.getInstance();
        // The count is taken after the abort, so the abort's own update is part of the baseline.
        int updatesBefore = Page.storedUpdateTypes("student1").size();

        WisdomActionManager.getInstance().executeByName(game, "ShowMemoryUsage");
        String url = shadowOf(Page.webView(game)).getLastLoadedUrl();
        // isEnvelopeEpisode=true may appear anywhere after the query begins.
        assertTrue(url, url.matches("file:///.*/files/content/episodes/memoryusage/index\\.html\\?.*isEnvelopeEpisode=true.*"));
        Page.post(game, "{\"type\":\"EpisodeReady\"}");
        Page.track(game, "{\"type\":\"FinishEpisode\",\"stars\":0,\"score\":0}");
        // the envelope's finish is not taken for the map episode played before it
        assertEquals(updatesBefore, Page.storedUpdateTypes("student1").size());
        assertEquals(3, MapDao.getInstance().getAnchorCount("Main"));
        // No finish was counted for CountingObjectsA, the scope of the map episode played before
        // the envelope.
        assertEquals(0, progress.getFinishCountForScope("CountingObjectsA"));

        WisdomActionManager.getInstance().executeByName(game, "RunTestEpisode");
        url = shadowOf(Page.webView(game)).getLastLoadedUrl();
        assertTrue(url, url.matches("file:///.*/files/content/episodes/mobileevents/index\\.html\\?.*isEnvelopeEpisode=true.*"));
    }
}
