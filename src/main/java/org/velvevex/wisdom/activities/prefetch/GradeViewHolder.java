/*
 * Looks up a grade row's name label, progress bar and start and pause buttons once per inflated
 * row. GradeDownloadAdapter can then set them on every bind without searching the view tree again.
 */
package org.velvevex.wisdom.activities.prefetch;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvevex.wisdom.R;

/**
 * A ViewHolder to "recycle" the views for grades
 */
public class GradeViewHolder extends RecyclerView.ViewHolder {

    public TextView gradeNameTextView;

    public ProgressBar progressBar;

    public View downloadButton, pauseButton;

    public GradeViewHolder(View itemView) {
        super(itemView);

        gradeNameTextView = itemView.findViewById(R.id.grade_name_text_view);
        progressBar = itemView.findViewById(R.id.grade_progress_bar);
        downloadButton = itemView.findViewById(R.id.download_button);
        pauseButton = itemView.findViewById(R.id.pause_button);
    }
}
