/*
 * Drives the navigation header widgets inside a given RelativeLayout. The constructor looks up the
 * progress bar, text views and progress icon once, and forwards taps on the whole layout to the
 * presenter. Each update is posted to the layout or the bar, so it runs on the UI thread in call
 * order. Progress is measured against a baseline distance that is captured when the first or a
 * larger distance arrives and cleared on hide. Each percentage also moves the small icon along the
 * bar.
 */
package com.brabevel.cordova.pointr.core;

import android.graphics.drawable.Drawable;
import android.transition.TransitionManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almefen.unionsquare.R;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.nativecore.wrappers.Plog;

public class NavigationHeaderView implements NavigationHeaderContract.View {

    private RelativeLayout layout;

    private NavigationHeaderContract.Presenter presenter;

    /**
     * Screen density, used to turn dp sizes into pixels; for example, 16dp at density 2.0 gives 32
     * px.
     */
    private float factor;

    private ProgressBar progressBar;

    private TextView directionMessageTextView;

    private TextView timeToDestinationTextView;

    private ImageView navigationProgressImage;

    /**
     * Bar edges in pixels; they are read again after the header becomes visible, once the bar has
     * been laid out.
     */
    private int progressBarRight;

    private int progressBarLeft;

    /**
     * Remaining distance, after the threshold, that counts as 0% progress; 0 means no baseline
     * yet.
     */
    private float initialDistance = 0f;

    /**
     * Taken from the path manager configuration and subtracted from every distance, so the bar
     * fills as the user enters the arrival radius.
     */
    private float arrivalThreshold;

    public NavigationHeaderView(RelativeLayout layout, NavigationHeaderContract.Presenter presenter){

        this.presenter = presenter;
        this.layout = layout;

        this.factor = layout.getContext().getResources().getDisplayMetrics().density;

        progressBar = layout.findViewById(R.id.nav_progress_bar);
        arrivalThreshold = Pointr.getPointr().getConfigurationManager().getCurrentConfiguration().getPathManagerConfiguration().getArrivalThresholdInMetres();

        progressBarRight = progressBar.getRight();
        progressBarLeft = progressBar.getLeft();

        directionMessageTextView = layout.findViewById(R.id.nav_header_direction_msg);
        timeToDestinationTextView = layout.findViewById(R.id.nav_header_distance_text);
        navigationProgressImage = layout.findViewById(R.id.nav_progress_img);

        this.layout.setOnClickListener(view -> {

            presenter.onNavigationHeaderClicked();
        });
    }

    /**
     *
     * Update the navigation header with the user position and data
     * @param instructionText
     * @param currentLevel
     * @param currentDistance
     */
    @Override
    public void updateNavigationHeader(String instructionText, int currentLevel, float currentDistance) {
        layout.post(() -> {
            timeToDestinationTextView.setText(layout.getContext().getString(R.string.mins_away_text, currentLevel));
            progressBar.setProgress(calculateProgressPercentage(currentDistance));
            directionMessageTextView.setText(instructionText);
        });
    }

    /**
     * Update the percentage of the progress bar
     * where 0 is no progress and 100 is full
     *
     * @param distanceLeft The current distance to the destination of the full path
     */
    private int calculateProgressPercentage(float distanceLeft){

        // With a threshold of 5 and no baseline, a first distance of 105 leaves 100, which becomes
        // the baseline and shows 0%. A later 55 leaves 50, a delta of 50, so the bar shows 50%.
        distanceLeft = distanceLeft - arrivalThreshold;

        // If for some reason we calculate a new total length, update the initial distance
        // used as the basis for our percentage calculation
        if (distanceLeft > initialDistance){

            initialDistance = distanceLeft;

            calculateProgressBarImageWithProgress(0);
            return 0;
        }


        float delta = initialDistance - distanceLeft;

        // e.g. baseline 100 with 25 left gives 75. Inside the threshold the distance is negative,
        // so -5 gives 105. A zero baseline yields 0.
        int percentage = initialDistance > 0 ? (int)(100.0f * delta/initialDistance) : 0;

        calculateProgressBarImageWithProgress(percentage);

        return percentage;
    }

    private void calculateProgressBarImageWithProgress(int percentage){

        // Integer math multiplies before dividing, so 50% of a 400 px bar gives a 200 px left
        // margin. Percentages over 100 push the icon past the bar's right edge.
        int padding = percentage * (progressBarRight - progressBarLeft) / 100;

        // The icon is a fixed 16dp square, vertically centred, so only its left margin changes.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (factor * 16)
                ,(int) (factor * 16));

        params.leftMargin = padding;
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        navigationProgressImage.setLayoutParams(params);
    }

    @Override
    public void hideNavigationHeader() {

        layout.post(() -> {
            layout.setVisibility(View.INVISIBLE);

            // Reset on the UI thread after queued updates, so the next show measures its own baseline.
            initialDistance = 0;
        });
    }

    /**
     * Show the navigation header, with its updated values
     * @param directionResource
     * @param instructionText
     * @param currentLevel
     * @param currentDistance
     */
    @Override
    public void showNavigationHeader(Drawable directionResource, String instructionText, int currentLevel, float currentDistance) {

        layout.post(() -> {

            // Animates the icon swap and the visibility change made in this same runnable.
            TransitionManager.beginDelayedTransition(layout);

            RelativeLayout.LayoutParams xLayoutParams = new RelativeLayout.LayoutParams((int)(factor*64), RelativeLayout.LayoutParams.MATCH_PARENT);

            xLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            xLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

            RelativeLayout destinationRelativeLayout = layout.findViewById(R.id.nav_header_destination_container);

            ImageView idImage = new ImageView(layout.getContext());

            idImage.setImageDrawable(directionResource);
            idImage.setScaleX(0.7f);
            idImage.setScaleY(0.7f);
            idImage.setLayoutParams(xLayoutParams);

            // Removes the icon a previous show tagged, so repeated shows keep a single destination
            // icon.
            destinationRelativeLayout.removeView(destinationRelativeLayout.findViewWithTag("destinationIcon"));
            idImage.setTag("destinationIcon");
            destinationRelativeLayout.addView(idImage);

            // Progress is computed before the bar edges are re-read, so on a first show the icon
            // uses the edges cached earlier.
            progressBar.setProgress(calculateProgressPercentage(currentDistance));

            timeToDestinationTextView.setText(layout.getContext().getString(R.string.mins_away_text, currentLevel));

            directionMessageTextView.setText(instructionText);

            layout.setVisibility(View.VISIBLE);

            progressBarRight = progressBar.getRight();
            progressBarLeft = progressBar.getLeft();

            Plog.e("df");

        });
    }

    @Override
    public void updateProgressBar(int progress) {

        // Sets the raw percentage directly, without touching the baseline or moving the icon.
        progressBar.post(()-> progressBar.setProgress(progress));
    }

    @Override
    public void updateDistance(int minutes) {

        layout.post(()-> timeToDestinationTextView.setText(layout.getContext().getString(R.string.mins_away_text, minutes)));
    }
}
