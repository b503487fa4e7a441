/*
 * Writes the student score and the level from an AdaptiveMonitoringInfo into two optional text
 * labels, and always does so on the UI thread.
 */
package org.velvevex.wisdom.facilities.adaptive.monitoring;

import android.widget.TextView;

import java.util.Locale;

import org.velvevex.wisdom.utils.TimingUtils;

public class AdaptiveMonitoringDisplayDefault implements AdaptiveMonitoringDisplayFacade {

    private TextView studentScoreLabel;
    private TextView levelLabel;

    public void setStudentScoreLabel(TextView label) {
        studentScoreLabel = label;
    }

    public void setLevelLabel(TextView label) {
        levelLabel = label;
    }

    @Override
    public void displayInfo(AdaptiveMonitoringInfo info) {
        // Android views may only be changed on the UI thread, so the update is posted through
        // TimingUtils rather than applied directly.
        TimingUtils.runInUiThread(() -> doDisplayInfo(info));
    }

    private void doDisplayInfo(AdaptiveMonitoringInfo info) {
        displayInt(studentScoreLabel, info.studentGeneralScore);
        displayInt(levelLabel, info.levelIndex);
    }

    private void displayInt(TextView label, float data) {
        if (label == null) return;
        // The cast truncates toward zero, so a score of 87.9 shows as 87. Locale.US keeps Western
        // digits on every device.
        label.setText(String.format(Locale.US, "%d", (int)data));
    }
}
