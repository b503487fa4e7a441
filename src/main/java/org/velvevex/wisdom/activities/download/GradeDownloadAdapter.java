/*
 * RecyclerView adapter with one row per grade from Grades.getGradeNames, taken once at
 * construction, showing episode and voiceover download percentages. Each bind asks EpisodeRegistry
 * for the grade's slug count and DownloadDao for downloaded counts, so calling refreshGrade or
 * refreshAll is enough to show new progress. Row buttons report the grade name to the
 * GradeDownloadRequestListener, if one is set.
 */
package org.velvevex.wisdom.activities.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.Grades;
import org.velvevex.wisdom.utils.AnimationUtils;
import org.velvevex.wisdom.utils.MathUtils;

public class GradeDownloadAdapter extends RecyclerView.Adapter<GradeViewHolder> {

    /**
     * Fixed at construction; getItemCount and row positions follow this array's order.
     */
    private final String[] gradeNames;
    private GradeDownloadRequestListener listener;
    private final Context context;

    public GradeDownloadAdapter(Context context) {
        this.context = context;
        this.gradeNames = Grades.getGradeNames();
        this.listener = null;
    }

    public void setDownloadRequestListener(GradeDownloadRequestListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public GradeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.grade_download_item, parent, false);
        return new GradeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GradeViewHolder holder, int position) {
        final String gradeName = gradeNames[position];

        int slugCount = EpisodeRegistry.getInstance().getSlugCountByGrade(gradeName);
        // At least 1, so a grade with no slugs divides by 1 and shows 0% when nothing is
        // downloaded, instead of dividing by zero.
        slugCount = Math.max(1, slugCount);
        final DownloadDao downloadDao = DownloadDao.getInstance();
        int downloadedSlugCount = downloadDao.getDownloadedSlugCountByGrade(gradeName);
        // The ratio passes through fitToRange with bounds 0 and 1, then is scaled and rounded up.
        // Example: 45 of 46 slugs gives 0.978, 97.8, ceil 98; 1 of 200 gives 0.5, ceil 1, so any
        // progress shows at least 1%.
        int downloadPercent = (int)Math.ceil(MathUtils.fitToRange((double)downloadedSlugCount / (double)slugCount, 0, 1) * 100);
        // Values of 99 and above snap to 100; 98 stays 98.
        downloadPercent = downloadPercent > 98 ? 100 : downloadPercent;

        int downloadedVoiceoverSlugCount = downloadDao.getVoiceoverDownloadedSlugCountByGrade(gradeName);
        int downloadVoiceoverPercent = (int)Math.ceil(MathUtils.fitToRange((double)downloadedVoiceoverSlugCount / (double)slugCount, 0, 1) * 100);
        downloadVoiceoverPercent = downloadVoiceoverPercent > 98 ? 100 : downloadVoiceoverPercent;

        holder.gradeNameTextView.setText(gradeName);
        holder.progressBar.setProgress(downloadPercent);
        holder.voiceoverProgressBar.setProgress(downloadVoiceoverPercent);
        // Listeners are set on every bind, so a recycled holder reports the grade of its current
        // position.
        holder.downloadButton.setOnClickListener(_view -> {
            AnimationUtils.bounce(_view);
            // The listener is optional; with none set, a download tap only animates.
            if (this.listener != null) {
                this.listener.onStartDownloadRequest(gradeName);
            }
        });
        holder.pauseButton.setOnClickListener(_view -> {
            if (this.listener != null) {
                this.listener.onStopDownloadRequest(gradeName);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.gradeNames.length;
    }

    /**
     * Redraws a single row; an unknown name yields -1 and nothing happens.
     */
    public void refreshGrade(String gradeName) {
        int gradePosition = this.findPositionByGradeName(gradeName);
        if (gradePosition >= 0) {
            this.notifyItemChanged(gradePosition);
        }
    }

    public void refreshAll() {
        // Rebinds every row, which re-reads the counts from EpisodeRegistry and DownloadDao for
        // each grade.
        this.notifyDataSetChanged();
    }

    private int findPositionByGradeName(String targetGradeName) {
        for (int i = 0; i < this.gradeNames.length; ++i) {
            String gradeName = this.gradeNames[i];
            if (gradeName.equals(targetGradeName)) {
                return i;
            }
        }

        return -1;
    }
}
