/*
 * Shows one row per grade with a download progress bar and start and pause buttons, passing button
 * taps to a GradeDownloadRequestListener. The grade names are read once when the adapter is built,
 * and a row's position is its index in that array. Progress is not cached: each bind reads the
 * grade's slug total from the episode registry and its downloaded count from the download DAO.
 * Because of that, refreshGrade and refreshAll only need to ask for a rebind to show current
 * numbers.
 */
package org.velvevex.wisdom.activities.prefetch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.Grades;
import org.velvevex.wisdom.utils.AnimationUtils;
import org.velvevex.wisdom.utils.MathUtils;

public class GradeDownloadAdapter extends RecyclerView.Adapter<GradeViewHolder> {

    private final Context context;

    /**
     * Read once in the constructor; the row count is its length and positions index straight into
     * it.
     */
    private final String[] gradeNames;

    /**
     * Stays null until setDownloadRequestListener is called; taps are ignored while it is null.
     */
    private GradeDownloadRequestListener listener;

    public GradeDownloadAdapter(Context context) {
        this.context = context;
        this.gradeNames = Grades.getGradeNames();
        this.listener = null;
    }

    public void setDownloadRequestListener(GradeDownloadRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public GradeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View gradeItem = inflater.inflate(R.layout.grade_download_item, parent, false);
        return new GradeViewHolder(gradeItem);
    }

    @Override
    public void onBindViewHolder(GradeViewHolder holder, int position) {
        String gradeName = gradeNames[position];
        int totalSlugCount = EpisodeRegistry.getInstance().getSlugCountByGrade(gradeName);
        // Example: a grade with 0 registered slugs gets divisor 1, so 0 downloaded gives 0.0
        // progress instead of 0/0.
        totalSlugCount = Math.max(1, totalSlugCount); // Make sure not zero to avoid NaN
        int downloadedSlugCount = DownloadDao.getInstance().getDownloadedSlugCountByGrade(gradeName);
        double progress = (double) downloadedSlugCount / totalSlugCount;
        // Keeps a count that exceeds the total inside the bar, e.g. 12 of 10 gives 1.2, which
        // becomes 1.0.
        progress = MathUtils.fitToRange(progress, 0.0, 1.0);
        // Rounding up makes any partial download show at least 1%, e.g. 1 of 300 gives 0.33 and
        // shows 1.
        int progressPercent = (int) Math.ceil(progress * 100);
        // 99% is shown as full, e.g. 197 of 200 gives 98.5, which rounds up to 99 and is then set
        // to 100.
        if (progressPercent > 98) {
            progressPercent = 100;
        }
        holder.gradeNameTextView.setText(gradeName);
        holder.progressBar.setProgress(progressPercent);
        holder.downloadButton.setOnClickListener(v -> {
            AnimationUtils.bounce(v);
            // The listener is read at tap time, so a listener set after binding still applies to
            // rows already shown.
            GradeDownloadRequestListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onStartDownloadRequest(gradeName);
            }
        });
        holder.pauseButton.setOnClickListener(v -> {
            GradeDownloadRequestListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onStopDownloadRequest(gradeName);
            }
        });
    }

    @Override
    public int getItemCount() {
        return gradeNames.length;
    }

    public void refreshGrade(String grade) {
        int position = findPositionByGradeName(grade);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public void refreshAll() {
        notifyDataSetChanged();
    }

    /**
     * Linear search using equals; the first match wins, and an unknown or null name gives -1,
     * which refreshGrade ignores.
     */
    private int findPositionByGradeName(String grade) {
        int length = gradeNames.length;
        int i = 0;
        while (i < length) {
            if (gradeNames[i].equals(grade)) {
                return i;
            }
            i++;
        }
        return -1;
    }
}
