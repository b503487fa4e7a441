/*
 * Plays the first map episode, sends a recording message and then an abort, and checks what the
 * abort leaves behind. An EpisodeAborted update is stored but no EpisodeCompleted, the instance is
 * marked viewed, the map keeps three anchors, and the scope's count of invocations since the last
 * abort is zero. It then waits for the recording file and checks that its content holds the tap
 * event and the episode's slug.
 */
package org.velvevex.wisdom.episode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.data.progress.EpisodeInstanceState;
import org.velvevex.wisdom.data.progress.EpisodeProgressDao;
import org.velvevex.wisdom.updates.DataUpdatesManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class AbortEpisodeTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void abortedEpisodeIsRecordedAsAnAbortAndItsRecordingIsSaved() throws Exception {
        AppDriver.startServer();
        GameActivity game = Page.loginToMap();
        // The instance id is read before the episode starts, so the state check below looks at the
        // instance played from position 0.
        String instanceId = MapDao.getInstance().getInstanceId("Main", "0");

        Page.start(game, 0);
        // The recording is posted before the abort, so the abort has a recording to save.
        Page.post(game, "{\"type\":\"EpisodeRecordingData\",\"script\":{\"events\":[{\"t\":0,\"tap\":\"finish\"}]}}");
        Page.post(game, "{\"type\":\"AbortEpisode\"}");

        assertTrue(Page.storedUpdateTypes("student1").contains("EpisodeAborted"));
        assertFalse(Page.storedUpdateTypes("student1").contains("EpisodeCompleted"));
        assertEquals(EpisodeInstanceState.VIEWED, EpisodeProgressDao.getInstance().getStateForInstance(instanceId));
        assertEquals(3, MapDao.getInstance().getAnchorCount("Main"));  // nothing new assigned
        // Zero shows that the abort reset the counter for CountingObjectsA, the scope just played.
        assertEquals(0, EpisodeProgressDao.getInstance().getInvocationsSinceLastAbortForScope("CountingObjectsA"));

        DataUpdatesManager updates = DataUpdatesManager.getInstance();
        // (the file exists before its content is written)
        AppDriver.waitUntil("the recording to be saved", () -> updates.getRecordingCount("student1") == 1
                && String.valueOf(updates.readEpisodeRecordingContent("student1", updates.listEpisodeRecordings("student1")[0])).contains("\"tap\":\"finish\""), 5000);
        // Read again once the wait has passed; in the wait, String.valueOf turns a null read into
        // the text null instead of throwing.
        String recording = updates.readEpisodeRecordingContent("student1", updates.listEpisodeRecordings("student1")[0]);
        // The recording is the assertion message, so a failure shows what was saved.
        assertTrue(recording, recording.contains("\"slug\":\"CountingObjectsA\""));
    }
}
