/*
 * Drives the navigation footer bottom sheet: the presenter pushes route previews, live step
 * updates and start, end or hide events, and each is applied to the views on the UI thread through
 * layout.post or postDelayed. The presenter gets the button clicks back. The shared flag
 * shouldUpdateSteps decides whether live updates reach the list. The sheet callback clears it when
 * the sheet is expanded and sets it when collapsed or dragged. A touch on the list clears it and
 * stamps lastScrollTimestamp. After five seconds without a touch, the next update sets it again.
 * Before display, steps pass through optimiseDirections, which merges runs of go-straight steps.
 */
package com.brabevel.cordova.pointr.core.view;

import android.content.Context;
import android.transition.TransitionManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.almefen.unionsquare.R;
import com.brabevel.cordova.pointr.core.NavigationBottomSheetContract;
import com.brabevel.cordova.pointr.core.NavigationInformationModel;
import com.brabevel.cordova.pointr.core.NavigationStepModel;
import com.brabevel.cordova.pointr.core.adapter.GenericItemDiffCallback;
import com.brabevel.cordova.pointr.core.adapter.NavigationStepsAdapter;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class NavigationBottomSheetFooterView implements NavigationBottomSheetContract.View {

    private RecyclerView navigationStepsRecyclerView;
    private Button navigationRouteButton;
    private Button endNavButton;
    private ImageView navigationCancelButton;
    private TextView distanceTextView;
    private TextView arrivalTimeTextView;
    private TextView destinationNameTextView;
    private TextView navigationDetailsTextView;

    /**
     * Replaced with a fresh instance whenever the footer is reset, so no step list or diff state
     * carries over to the next route.
     */
    private NavigationStepsAdapter adapter = new NavigationStepsAdapter(new GenericItemDiffCallback<NavigationStepModel>());

    private CoordinatorLayout layout;
    private BottomSheetBehavior navigationFooterBottomSheet;

    private NavigationBottomSheetContract.Presenter presenter;

    /**
     * With CEILING rounding, a fraction rounds up to one decimal, so 12.31 shows as 12.4. The int
     * distances passed here print with no decimal part, so 42 shows as 42.
     */
    private DecimalFormat df = new DecimalFormat("#.#");   // just one decimal place

    /**
     * When true, live updates from updateNavigationStepDetails are drawn. The sheet callback, the
     * list touch listener and the five-second timeout in updateNavigationStepDetails all write to
     * it.
     */
    private AtomicBoolean shouldUpdateSteps = new AtomicBoolean(false);
    /**
     * Screen density from the display metrics, taken once in the constructor.
     */
    private float factor;
    /**
     * Time in epoch millis of the last touch on the step list, compared against five seconds in
     * updateNavigationStepDetails.
     */
    private long lastScrollTimestamp = 100000000000L;  // arbitrary large number

    public NavigationBottomSheetFooterView(CoordinatorLayout layout, NavigationBottomSheetContract.Presenter presenter) {
        this.layout = layout;
        this.presenter = presenter;
        navigationStepsRecyclerView = layout.findViewById(R.id.navigation_steps_recycler_view);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(
                navigationStepsRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(
                navigationStepsRecyclerView.getContext(), R.drawable.divider_drawable));
        navigationStepsRecyclerView.addItemDecoration(itemDecoration);

        // Throws if the layout has no BottomSheetBehavior set in its CoordinatorLayout parameters.
        navigationFooterBottomSheet = BottomSheetBehavior.from(layout);

        navigationCancelButton = layout.findViewById(R.id.cancel_button);
        navigationRouteButton = layout.findViewById(R.id.start_navigation_btn);
        endNavButton = layout.findViewById(R.id.end_nav_btn);
        destinationNameTextView = layout.findViewById(R.id.navigate_destination_name);
        distanceTextView = layout.findViewById(R.id.distance_text);
        arrivalTimeTextView = layout.findViewById(R.id.arrival_text);
        navigationDetailsTextView = layout.findViewById(R.id.navigation_details_text);

        factor = layout.getContext().getResources().getDisplayMetrics().density;
        navigationStepsRecyclerView.setAdapter(adapter);

        navigationCancelButton.setOnClickListener(view -> presenter.onNavigationCancelClicked());
        endNavButton.setOnClickListener(view -> presenter.onEndNavigationClicked());
        navigationRouteButton.setOnClickListener(view -> presenter.onNavigateClicked());

        // Set after construction, so every format call from here on rounds up.
        df.setRoundingMode(RoundingMode.CEILING);

        navigationFooterBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int i) {
                // An expanded sheet is the route preview the user is reading, so live updates must
                // not reshuffle the list under them.
                if (i == BottomSheetBehavior.STATE_EXPANDED) {
                    shouldUpdateSteps.set(false);
                } else if (i == BottomSheetBehavior.STATE_COLLAPSED || i == BottomSheetBehavior.STATE_DRAGGING) {
                    shouldUpdateSteps.set(true);
                }
            }

            @Override
            public void onSlide(View view, float v) {
                //not used
            }
        });

        navigationStepsRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // MotionEvent codes 0, 1 and 8 are ACTION_DOWN, ACTION_UP and ACTION_SCROLL.
                    // Any of them marks the user as browsing the steps and pauses live updates.
                    case 8: case 1: case 0: {
                        lastScrollTimestamp = System.currentTimeMillis();
                        shouldUpdateSteps.set(false);
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the RecyclerView still scrolls
                // normally.
                return false;
            }
        });
    }

    @Override
    public void destinationReached() {
        // Clears the shown steps and installs a new adapter with no item animator, so the old list
        // leaves no animation behind.
        layout.post(() -> {
            adapter.submitList(null);
            adapter = new NavigationStepsAdapter(new GenericItemDiffCallback<NavigationStepModel>());
            navigationStepsRecyclerView.setAdapter(adapter);
            navigationStepsRecyclerView.setItemAnimator(null);
        });
    }

    @Override
    public void updateNavigationStepDetails(List<NavigationStepModel> navigationSteps, int distanceToDestination, long arrivalTime) {
        // The date and formatter are built here on the caller's thread. Only the view writes are
        // posted to the UI thread.
        if (shouldUpdateSteps.get()) {
            Date arrivalTimeDate = new Date(arrivalTime);
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(layout.getContext());

            layout.post(() -> {
                // Live updates make a hidden footer and step list visible again.
                if (layout.getVisibility() == View.GONE) {
                    layout.setVisibility(View.VISIBLE);
                }

                if (navigationStepsRecyclerView.getVisibility() == View.GONE) {
                    navigationStepsRecyclerView.setVisibility(View.VISIBLE);
                    navigationDetailsTextView.setVisibility(View.VISIBLE);
                }

                distanceTextView.setText(layout.getContext().getString(R.string.distance_text, df.format(distanceToDestination)));
                arrivalTimeTextView.setText(layout.getContext().getString(R.string.arrival_time_text, timeFormat.format(arrivalTimeDate)));
                adapter.submitList(optimiseDirections(navigationSteps));
            });
        } else {
            // Paused updates are dropped until five seconds have passed since the last list touch.
            // The flag is then set again and the call repeats once, which now takes the drawing
            // branch. For example, a touch at t=0 and an update at t=6000 ms gives 6000 > 5000, so
            // that update is drawn.
            if (System.currentTimeMillis() - lastScrollTimestamp > 5_000) {
                shouldUpdateSteps.set(true);
                updateNavigationStepDetails(navigationSteps, distanceToDestination, arrivalTime);
            }
        }
    }

    /**
     * Shows the route preview. It hides the step list and its heading when there are no steps,
     * fills in destination, distance and arrival time, and expands the sheet. It also shows the
     * cancel and start buttons and hides end navigation. Expanding the sheet makes the sheet
     * callback clear shouldUpdateSteps, which pauses live updates while the preview is open.
     */
    @Override
    public void showRouteStepDetailsAndUpdateIfNecessary(NavigationInformationModel navigationInformationModel) {
        layout.post(() -> {
            // Animates the visibility changes made below in this same UI pass.
            TransitionManager.beginDelayedTransition(layout);

            List<NavigationStepModel> navSteps = navigationInformationModel.getNavigationDetails();
            if (navSteps.isEmpty()) {
                navigationStepsRecyclerView.setVisibility(View.GONE);
                navigationDetailsTextView.setVisibility(View.GONE);
            } else {
                navigationStepsRecyclerView.setVisibility(View.VISIBLE);
                navigationDetailsTextView.setVisibility(View.VISIBLE);
            }

            Date arrivalTimeDate = new Date(navigationInformationModel.getArrivalTime());
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(layout.getContext());
            destinationNameTextView.setText(navigationInformationModel.getPoiName());
            distanceTextView.setText(layout.getContext().getString(R.string.distance_text, df.format(navigationInformationModel.getDistanceInMeters())));
            arrivalTimeTextView.setText(layout.getContext().getString(R.string.arrival_time_text, timeFormat.format(arrivalTimeDate)));

            navigationFooterBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            navigationCancelButton.setVisibility(View.VISIBLE);
            navigationRouteButton.setVisibility(View.VISIBLE);
            endNavButton.setVisibility(View.GONE);
            adapter.submitList(optimiseDirections(navSteps));
            layout.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Merges each run of go-straight steps into its first step, giving that step the summed
     * distance. The merged step is added only when the sum is over 2 and once a non-straight step
     * ends the run. A run still open at the end of the list is not added. A non-straight step is
     * kept when no non-straight step came before it (sum still -1), when a merged sum over 2 came
     * just before it, or when it is a portal. For example, straight 3, straight 4, left gives
     * straight 7 and then left. The first step's distance is changed in place on the input object.
     */
    public List<NavigationStepModel> optimiseDirections(List<NavigationStepModel> navSteps) {
        List<NavigationStepModel> optimizedList = new ArrayList<>();
        int streak = 0;
        int sum = -1;
        NavigationStepModel last = null;

        for (NavigationStepModel step : navSteps) {
            // track streak of go-straight instructions
            if (step.getDirectionMessage().equalsIgnoreCase(layout.getContext().getString(R.string.go_straight))) {
                if (streak == 0) {
                    streak = 1;
                    sum = step.getDistance();
                    last = step;
                } else {
                    sum += step.getDistance();
                }
            } else {
                if (last != null && sum > 2) {
                    last.setDistance(sum);
                    optimizedList.add(last);
                }
                if (sum == -1 || sum > 2 || step.isPortal()) {
                    optimizedList.add(step);
                }
                last = null;
                streak = 0;
                // Resetting sum to 0 rather than -1 means the "first step" rule in the check above
                // applies only to the first non-straight step.
                sum = 0;
            }
        }

        return optimizedList;
    }

    @Override
    public void showNavigationStartedLayout() {
        // The 50 ms delay lets earlier posted view changes land first. The visibility check makes
        // repeated calls do nothing once navigation has started.
        layout.postDelayed(() -> {
            if (navigationRouteButton.getVisibility() == View.VISIBLE) {
                TransitionManager.beginDelayedTransition(layout);
                navigationCancelButton.setVisibility(View.GONE);
                navigationRouteButton.setVisibility(View.GONE);
                endNavButton.setVisibility(View.VISIBLE);
                // Collapsing the sheet makes the sheet callback set shouldUpdateSteps, so live
                // updates resume.
                navigationFooterBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }, 50);
    }

    @Override
    public void showNavigationEndedLayout() {
        // Acts only while end navigation is showing, so calls made when not navigating change
        // nothing. The sheet state is left as it is.
        layout.postDelayed(() -> {
            if (endNavButton.getVisibility() == View.VISIBLE) {
                TransitionManager.beginDelayedTransition(layout);
                navigationCancelButton.setVisibility(View.VISIBLE);
                navigationRouteButton.setVisibility(View.VISIBLE);
                endNavButton.setVisibility(View.GONE);
            }
        }, 50);
    }

    @Override
    public Context getContext() {
        return layout.getContext();
    }

    @Override
    public void hideNavigationFooter() {
        // Hides the footer and resets the step list the same way destinationReached does.
        layout.post(() -> {
            TransitionManager.beginDelayedTransition(layout);
            layout.setVisibility(View.GONE);
            adapter.submitList(null);
            adapter = new NavigationStepsAdapter(new GenericItemDiffCallback<>());
            navigationStepsRecyclerView.setAdapter(adapter);
            navigationStepsRecyclerView.setItemAnimator(null);
        });
    }
}
