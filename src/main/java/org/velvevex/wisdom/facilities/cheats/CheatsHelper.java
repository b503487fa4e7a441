/*
 * Builds developer UI: a tagged corner button, a row of buttons that report an episode outcome
 * with 0 to 5 stars or an error, and a facilities dialog that shows each facility's state text or
 * opens an actions dialog. It also fakes a finished EpisodeExecutionData. Click callbacks that
 * must dismiss their own dialog reach it through an AtomicReference, which is filled in after the
 * dialog is created.
 */
package org.velvevex.wisdom.facilities.cheats;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.actions.WisdomActionManager;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.control.EpisodeExecutionData;
import org.velvevex.wisdom.facilities.FacilityRegistry;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.utils.ButtonUtils;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.RandomUtils;
import org.velvevex.wisdom.utils.UiUtils;

public class CheatsHelper {
   /**
    * Finds any descendant carrying the cheat tag, so a caller can avoid adding a second button.
    */
   public static boolean hasCheatButton(View root) { return root.findViewWithTag(CHEAT_BUTTON_TAG_ID) != null; }

   public static View createCheatButton(Activity activity, int drawable, int corner, int xMargin, int yMargin)
   {
      ImageButton button = new ImageButton(activity);
      // The tag is a boxed Integer, and findViewWithTag compares tags with equals, so
      // hasCheatButton matches it.
      button.setTag(CHEAT_BUTTON_TAG_ID);
      UiUtils.layoutRelativeToCorner(activity, button, corner, xMargin, yMargin, 16);
      button.setImageResource(drawable);
      button.setScaleType(ImageView.ScaleType.FIT_CENTER);
      button.setBackground(null);
      // Converts an elevation of 8 dp to pixels; for example, density 2.5 gives 20 px.
      button.setElevation(activity.getResources().getDisplayMetrics().density * 8);
      return button;
   }

   private static final int CHEAT_BUTTON_TAG_ID = R.id.wisdom_tagCheatButton;

   public static View createSkipPlayButtonsPane(Activity activity, String episode, boolean errorButton, EpisodeOutcomeListener outcome)
   {
      List<View> buttons = createSkipPlayButtons(activity, episode, errorButton, outcome);
      LinearLayout layout = new LinearLayout(activity);
      layout.setOrientation(LinearLayout.HORIZONTAL);
      layout.setLayoutParams(new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      UiUtils.addAllViews(layout, buttons);
      return layout;
   }

   /**
    * Always creates six star buttons for 0 through 5. When errorButton is set, it adds a seventh
    * "x" button with 0 stars and error true.
    */
   public static List<View> createSkipPlayButtons(Activity activity, String episode, boolean errorButton, EpisodeOutcomeListener outcome) {
      List<View> result = new ArrayList<>();
      for(int i = 0; i <= 5; ++i)
         result.add(createSkipPlayButton(activity, episode, i, false, outcome));
      if (errorButton)
         result.add(createSkipPlayButton(activity, episode, 0, true, outcome));
      return result;
   }

   public static View createSkipPlayButton(Activity activity, String episode, int stars, boolean error, EpisodeOutcomeListener outcome) {
      // The label is the star count as text, such as "3".
      String label = error ? "x" : ""+stars;
      View button = ButtonUtils.createImageWithLabelButton(activity, R.drawable.skip_play_star_icon, label, 32, 0);
      ButtonUtils.setOnClickListenerWithBounce(button, v -> {
         Debug.info("CHEAT", "Clicked skip play button " + episode + " " + stars);
         outcome.onEpisodeConcluded(episode, stars, error);
      });
      return button;
   }

   public static void showCheatActionsDialog(WisdomActivity activity)
   {
      WisdomActionManager actions = WisdomActionManager.getInstance();
      List<String> actionNames = actions.getActionNames();
      List<String> actionCaptions = actionNames.stream().map(name -> actions.getActionDisplayName(name)).collect(Collectors.toList());
      AtomicReference<AlertDialog> dialogReference = new AtomicReference<>();
      // The callback is built before the dialog exists, so it reads the dialog from
      // dialogReference, which is set just below, before show().
      AlertDialog dialog = SimpleOptionsDialogHelper.createOptionsDialog(activity, "Actions", actionNames, actionCaptions, chosen -> {
         dialogReference.get().dismiss();
         Handler handler = new Handler(Looper.getMainLooper());
         // The chosen action runs 50 ms later on the main looper, after dismiss has already been
         // called.
         handler.postDelayed(() -> actions.executeByName(activity, chosen), 50);
      });
      dialogReference.set(dialog);
      dialog.show();
   }

   public static void showCheatsDialog(WisdomActivity activity)
   {
      FacilityRegistry facilityRegistry = FacilityRegistry.getInstance();
      // Copied into a new list so that appending "Actions" does not touch the list the registry
      // returned.
      List<String> options = new ArrayList<>(facilityRegistry.getFacilityNames());
      options.add("Actions");
      AtomicReference<AlertDialog> dialogReference = new AtomicReference<>();
      AlertDialog dialog = SimpleOptionsDialogHelper.createOptionsDialog(activity, "Facilities",
              options, null, chosen -> handleCheatOption(activity, dialogReference.get(), chosen));
      dialogReference.set(dialog);
      dialog.show();
   }

   private static void handleCheatOption(WisdomActivity activity, AlertDialog dialog, String chosen)
   {
      // A facility registered under the name "Actions" would open the actions dialog instead of
      // its state. Choosing a facility leaves this list open beneath the state dialog.
      switch(chosen)
      {
         case "Actions":
            dialog.dismiss();
            showCheatActionsDialog(activity);
            break;
         default:
            onFacilityCheatAction(activity, chosen);
            break;
      }
   }

   private static void onFacilityCheatAction(Activity activity, String facilityName)
   {
      // A name with no matching facility is ignored without any message.
      WisdomFacility facility = FacilityRegistry.getInstance().getFacility(facilityName);
      if (facility == null)
         return;
      showFacilityStateDialog(activity, facilityName, facility.describeState());
   }

   private static void showFacilityStateDialog(Activity activity, String facilityName, String description)
   {
      final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(facilityName);
      ScrollView scrollView = new ScrollView(activity);
      TextView textView = new TextView(activity);
      textView.setText(description);
      textView.setTypeface(Typeface.MONOSPACE);
      float density = activity.getResources().getDisplayMetrics().density;
      // 16 dp of padding in pixels; for example, density 3 gives 48 px.
      int padding = (int)(16 * density);
      textView.setPadding(padding, padding, padding, padding);
      scrollView.addView(textView);
      builder.setView(scrollView);
      builder.setNegativeButton("Close", (dialog, id) -> dialog.dismiss());
      AlertDialog dialog = builder.create();
      dialog.show();
      // The width is 1200 dp, for example 2400 px at density 2, and is applied to the window after
      // show(). The height wraps the content.
      int width = (int)(1200 * density);
      dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
   }

   public static EpisodeExecutionData createFinishedEpisodeExecutionData(String episode, int stars)
   {
      String solutionSerialId = RandomUtils.generateRandomId(8);
      // Walks the execution through loading, ready, started and finished, in that order. The score
      // passed is stars*20, so 4 stars gives 80.
      EpisodeExecutionData execution = new EpisodeExecutionData(episode, solutionSerialId);
      execution.updateStartLoading();
      execution.updateEpisodeReady();
      execution.updateEpisodeStarted();
      execution.updateEpisodeFinished(stars, stars*20);
      return execution;
   }

}
