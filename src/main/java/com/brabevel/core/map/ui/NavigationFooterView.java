package com.brabevel.core.map.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brabevel.core.R;
import com.brabevel.core.map.interfaces.Hideable;
import com.brabevel.core.map.util.AnimationUtil;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.poi.models.PoiContainer;
import com.brabevel.core.poi.models.PoiGroup;

/**
 * Footer for the selected POI, with start and quit buttons. Subclasses replace the layout and view
 * ids through the get*Res methods.
 */
public class NavigationFooterView extends FrameLayout implements Hideable {

    protected TextView poiTitle;
    protected TextView poiDescription;

    protected Button startButton;
    protected ImageButton quitSelectionButton;

    protected boolean isCalculating = false;

    public NavigationFooterView(Context context) {
        this(context, null);
    }

    public NavigationFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(getBackGroundColor());
        // These overridable getters run inside the constructor, before any subclass fields are
        // initialised. Overrides must therefore return constants.
        setLayout(context, getLayoutFooterRes());

        // Each id must exist in the inflated layout. Otherwise the field is null and later calls
        // on it throw.
        poiTitle = (TextView) findViewById(getPoiNameRes());
        poiDescription = (TextView) findViewById(getPoiDescriptionRes());
        startButton = (Button) findViewById(getButtonStartPathfindingRes());
        quitSelectionButton = (ImageButton) findViewById(getButtonQuitPoiSelectionRes());
    }


    private void setLayout(Context context, int layoutFooterId) {
        inflate(context, layoutFooterId, this);
    }

    /**
     * changeFooterState whenever the "Calculating route" is visible or not
     *
     * @param calculating
     */
    public void setCalculating(boolean calculating) {
        // Setting true shows the calculating text and makes the footer unclickable. Setting false
        // only restores clickability; the button text stays until setPathfindingActive sets it.
        if (calculating) {
            startButton.setText(R.string.route_screen_footer_calculating);
            setClickable(false);
        } else
            setClickable(true);
        isCalculating = calculating;
    }

    /**
     * @return boolean whenever the "Calculating route" is visible or not
     */
    public boolean getCalculating() {
        return isCalculating;
    }

    @Override
    public void setVisibility(boolean isVisible) {
        // Shows or hides the view by expanding or collapsing it through AnimationUtil, not through
        // the View visibility constants.
        if (isVisible)
            AnimationUtil.expand(this);
        else
            AnimationUtil.collapse(this);
    }


    /**
     * Called onClick upon the Start pathfinding Button
     *
     * @param onClickListener The View.OnClickListener object that is fired.
     */
    public void onStartPathfindingClicked(View.OnClickListener onClickListener) {
        startButton.setOnClickListener(onClickListener);
    }

    public void onCancelClicked(View.OnClickListener onClickListener) {
        quitSelectionButton.setOnClickListener(onClickListener);
    }


    public void setPathfindingActive(boolean pathfindingActive) {

        // While calculating, the button keeps the calculating text and the quit button's
        // visibility is left unchanged.
        if (isCalculating)
            startButton.setText(R.string.route_screen_footer_calculating);
        else {
            // True shows the route text and the quit button. False shows the end text and removes
            // the quit button from layout.
            startButton.setText(pathfindingActive ? R.string.route_screen_footer_route : R.string.route_screen_footer_end);
            quitSelectionButton.setVisibility(pathfindingActive ? VISIBLE : GONE);

        }
    }

    /**
     * Defines the PoiContainer that describes the POI footer information
     *
     * @param poi The PoiContainer that should serve as source of data
     */
    public void setSelectedPoi(PoiContainer poi) {
        // Runs first, so even a POI without groups clears the calculating state.
        setCalculating(false);
        // Only the first group is shown. With no groups, the previous title and description stay
        // on screen.
        PoiGroup poiGroup = poi.getPoiGroupList().isEmpty() ? null : poi.getPoiGroupList().get(0);


        if (poiGroup == null)
            return;
        poiTitle.setText(poiGroup.getName());
        if (poiGroup.getPoiList().isEmpty())
            Plog.e("Cannot assign icon of poi");
        else {
            // The POI image must be a BitmapDrawable, or the cast throws. The icon is scaled to
            // 80x80 raw pixels, whatever the screen density.
            Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(poiGroup.getPoiList().get(0).getDefaultPoiImage())).getBitmap();
            BitmapDrawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 80, 80, true));
            poiTitle.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }

        String description = poiGroup.getDescription();
        // A null or empty description hides the view. The text is still assigned.
        poiDescription.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        poiDescription.setText(description);
    }


    /**
     * Should be customized when children need to pass their custom resource (xml definition of footer layout)
     *
     * @return the layout of nav footer
     */
    public int getLayoutFooterRes() {
        return R.layout.layout_footer;
    }

    /**
     * Should be customized when children that change the above xml definition to suit it with their needs
     *
     * @return the textview id presenting poi name in footer view
     */
    public int getPoiNameRes() {
        return R.id.poi_name;
    }

    /**
     * Should be customized only to change the resource id to findViewByIt
     *
     * @return the textview presenting poi description(Optional)
     */
    public int getPoiDescriptionRes() {
        return R.id.poi_description;
    }

    /**
     * Should be customized only to change the resource id to findViewByIt
     *
     * @return the button to start the pathfinding in footer view
     */
    public int getButtonStartPathfindingRes() {
        return R.id.button_start_pathfinding;
    }

    /**
     * Should be customized only to change the resource id to findViewByIt
     *
     * @return the button that fires selection clear upon click
     */
    public int getButtonQuitPoiSelectionRes() {
        return R.id.button_quit_poi_selection;
    }

    /**
     * @return color used as background of navigation footer view
     */
    public int getBackGroundColor() {
        return getResources().getColor(R.color.dark_blue);

    }
}
