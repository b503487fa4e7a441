/*
 * Exercises the teacher's bulk actions on the episode list, each run through the actions dialog.
 * Two episodes are selected, their images are sabotaged and voiceover is downloaded, then the
 * selection is deleted and finally everything after a confirmation. Every action finishes
 * asynchronously, so each step polls for its visible outcome before checking the episode folders
 * on disk. The outcomes are a report dialog, a download flag or a toast.
 */
package org.velvevex.wisdom.episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.activities.episode_list.EpisodeListActivity;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.facilities.files.FileSystemManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class EpisodeActionsTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void selectedEpisodesAreSabotagedGetTheirVoiceoverAndAreDeleted() throws Exception {
        AppDriver.startServer();
        EpisodeListActivity list = EpisodeScreens.openEpisodeListAsTeacher();
        // Holds one subfolder per downloaded episode, named in lowercase such as countingobjects.
        File episodes = FileSystemManager.getInstance().getDataFile("content/episodes");
        EpisodeScreens.row(list, 1).checkBox.performClick();  // CountingObjectsA
        EpisodeScreens.row(list, 2).checkBox.performClick();  // AddingApplesA, the last selected
        // The selection keeps tap order.
        assertEquals(List.of("CountingObjectsA", "AddingApplesA"), list.getSelectedSlugs());

        EpisodeScreens.runAction(list, "Sabotage selected episodes");
        AppDriver.waitUntil("the sabotage report", () -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && EpisodeScreens.hasText(ShadowAlertDialog.getLatestDialog(), "Deleted an image of 2 out of 2 episodes:"), 5000);
        // After sabotage, each selected episode's images folder holds exactly one file.
        assertEquals(1, new File(episodes, "countingobjects/images").list().length);
        assertEquals(1, new File(episodes, "addingapples/images").list().length);
        ShadowAlertDialog.getLatestDialog().dismiss();

        EpisodeScreens.runAction(list, "Download episode voiceover");
        AppDriver.waitUntil("the voiceover of AddingApples", () -> DownloadDao.getInstance().isVoiceoverDownloaded("AddingApples"), 20000);
        // Only AddingApples, the last selected, gets voiceover; CountingObjects must stay without
        // it.
        assertFalse(DownloadDao.getInstance().isVoiceoverDownloaded("CountingObjects"));

        EpisodeScreens.runAction(list, "Delete selected episodes");
        AppDriver.waitUntil("the deletion toast", () -> "Deleted 2 episodes".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(new File(episodes, "countingobjects").exists());
        assertFalse(new File(episodes, "addingapples").exists());
        // ShapesAround was not selected, so the selective delete leaves it on disk.
        assertTrue(new File(episodes, "shapesaround").exists());

        EpisodeScreens.runAction(list, "Delete all episodes");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();  // Confirm
        // The erase only starts once the confirmation's positive button is tapped.
        AppDriver.waitUntil("the erase toast", () -> "Deleted all episodes".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(new File(episodes, "shapesaround").exists());
    }
}
