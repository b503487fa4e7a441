/*
 * Holds the views of one grade row, looked up by id once when the holder is created, so each bind
 * only sets text, progress and click listeners.
 */
package org.velvevex.wisdom.activities.download;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.velvevex.wisdom.R;

public class GradeViewHolder extends RecyclerView.ViewHolder {
    public TextView gradeNameTextView;
    public ProgressBar progressBar;
    public ProgressBar voiceoverProgressBar;
    /**
     * Typed as View, so any view type in the layout can serve as the button.
     */
    public View downloadButton;
    public View pauseButton;

    public GradeViewHolder(@NonNull View itemView) {
        super(itemView);
        gradeNameTextView = itemView.findViewById(R.id.grade_name_text_view);
        progressBar = itemView.findViewById(R.id.grade_progress_bar);
        voiceoverProgressBar = itemView.findViewById(R.id.grade_voiceover_progress_bar);
        downloadButton = itemView.findViewById(R.id.download_button);
        pauseButton = itemView.findViewById(R.id.pause_button);
    }
}
