/*
 * Places a point-of-interest marker on a tile map: an icon with three text labels arranged around
 * it, of which the show and hide methods leave at most one visible. setLabelText writes the same
 * text into all three labels, setLabelVisible picks which one shows and records it in
 * labelLocation, and getLabelView and getLabelHitRect read that choice back. The iconVisible and
 * labelVisible flags mirror what those methods last did, and hiding the icon also hides the label.
 * On each measure the view resets its map anchor so the icon's bottom center sits on the marker's
 * point.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabevel.core.R;
import com.qozix.tileview.markers.MarkerLayout;

public class POIView extends DrawablePointView {

    private TextView leftLabel;
    private TextView bottomLabel;
    private TextView rightLabel;
    private LabelLocation labelLocation = LabelLocation.none;

    public enum LabelLocation {bottom, left, right, none}

    public boolean iconVisible = false;
    public boolean labelVisible = false;

    public POIView(Context context) {
        this(context, null);
    }

    public POIView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public POIView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Labels start INVISIBLE rather than GONE, so they keep their layout space and the icon
        // stays in the same place whichever label is later shown.
        leftLabel = new TextView(context);
        leftLabel.setVisibility(View.INVISIBLE);
        leftLabel.setId(View.generateViewId());
        RelativeLayout.LayoutParams leftLabelLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // -1 is the value RelativeLayout treats as true for rules that take no anchor view.
        leftLabelLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
        leftLabel.setLayoutParams(leftLabelLp);
        this.addView(leftLabel);

        RelativeLayout.LayoutParams multiPin_lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // The icon sits right of the left label, which is why the left label has to be added and
        // given an id first.
        multiPin_lp.addRule(RelativeLayout.RIGHT_OF, leftLabel.getId());
        super.setIconView(R.drawable.ic_map_marker, context, multiPin_lp, View.INVISIBLE);
        this.addView(iconView);

        bottomLabel = new TextView(context);
        bottomLabel.setVisibility(View.INVISIBLE);
        bottomLabel.setId(View.generateViewId());
        RelativeLayout.LayoutParams bottomLabelLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        bottomLabelLp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        // The bottom label hangs under the icon, so the view's measured height includes it and is
        // larger than the icon's own height.
        bottomLabelLp.addRule(RelativeLayout.BELOW, iconView.getId());
        bottomLabel.setLayoutParams(bottomLabelLp);
        this.addView(bottomLabel);

        rightLabel = new TextView(context);
        rightLabel.setVisibility(View.INVISIBLE);
        rightLabel.setId(View.generateViewId());
        RelativeLayout.LayoutParams rightLabelLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        rightLabelLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
        rightLabelLp.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        rightLabel.setLayoutParams(rightLabelLp);
        this.addView(rightLabel);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        // Adjust marker layout params
        MarkerLayout.LayoutParams lp = (MarkerLayout.LayoutParams) getLayoutParams();

        // calculate the X,Y anchor to be bottom-center
        int w = this.iconView.getMeasuredHeight();
        // MarkerLayout offsets the marker by these fractions of its own width and height; casting
        // -w to float before dividing keeps the fraction from truncating. With an icon 48 px tall
        // in a view 80 px tall, ay is -48/80 = -0.6, so the view moves up by the icon's height and
        // left by half its width, leaving the icon's bottom center on the point and the bottom
        // label beneath it.
        int h = this.getMeasuredHeight();
        float ax = (float) -0.5;
        float ay = (float) -w / h;

        lp.anchorX = ax;
        lp.anchorY = ay;


    }


    /**
     * For none the label visibilities are left as they are, while labelVisible still becomes true
     * and labelLocation becomes none.
     */
    public void setLabelVisible(POIView.LabelLocation location) {
        this.labelVisible = true;

        switch (location) {

            case bottom:
                bottomLabel.setVisibility(View.VISIBLE);
                rightLabel.setVisibility(View.INVISIBLE);
                leftLabel.setVisibility(View.INVISIBLE);

                break;
            case left:
                leftLabel.setVisibility(View.VISIBLE);
                rightLabel.setVisibility(View.INVISIBLE);
                bottomLabel.setVisibility(View.INVISIBLE);
                break;
            case right:
                rightLabel.setVisibility(View.VISIBLE);
                bottomLabel.setVisibility(View.INVISIBLE);
                leftLabel.setVisibility(View.INVISIBLE);
                break;
            case none:
            default:
                break;

        }

        this.labelLocation = location;

    }

    /**
     * Hides only the label recorded in labelLocation; the null check covers location none, for
     * which getLabelView returns null.
     */
    public void setLabelInvisible() {

        if (labelVisible) {
            labelVisible = false;
            if (getLabelView() != null)
                getLabelView().setVisibility(View.INVISIBLE);
            labelLocation = LabelLocation.none;


        }
    }

    public void setIconVisible() {
        this.iconVisible = true;
        iconView.setVisibility(View.VISIBLE);
        this.setVisibility(View.VISIBLE);
    }

    /**
     * Goes through setLabelInvisible so the label flag and location are cleared together with the
     * icon.
     */
    public void setIconInvisible() {
        this.iconVisible = false;
        iconView.setVisibility(View.INVISIBLE);
        this.setVisibility(View.INVISIBLE);


        //Hide label too
        if (labelVisible) {
            this.setLabelInvisible();

            labelLocation = LabelLocation.none;
        }
    }

    /**
     * Keeping all three labels in sync lets setLabelVisible switch sides without resetting text,
     * and lets getLabelText read only the bottom label.
     */
    public void setLabelText(String text) {
        bottomLabel.setText(text);
        rightLabel.setText(text);
        leftLabel.setText(text);
    }

    public String getLabelText() {

        // Returns the bottom label's text as a String, or an empty string when getText gives null.
        String res = "";

        if (bottomLabel.getText() != null)
            res += bottomLabel.getText();
        return res;
    }

    public TextView getLabelView() {
        return getLabelView(labelLocation);


    }

    /**
     * Maps a location to its label; none, or any other value, leaves textLabel null.
     */
    public TextView getLabelView(POIView.LabelLocation location) {

        TextView textLabel = null;
        switch (location) {

            case bottom:
                textLabel = bottomLabel;
                break;
            case left:
                textLabel = leftLabel;
                break;
            case right:
                textLabel = rightLabel;
                break;
        }

        return textLabel;
    }

    public POIView.LabelLocation getLabelLocation() {
        return labelLocation;
    }

    /**
     * location must be bottom, left or right, since none yields a null label. The hit rect comes
     * back in this view's coordinates, so offsetting by the view's left and top moves it into the
     * marker layer's coordinates, e.g. a label at (0,40) in a view placed at (300,500) gives
     * (300,540).
     */
    public Rect getLabelHitRect(POIView.LabelLocation location) {
        Rect rect = new Rect();
        //Hit area for the text, might want to be
        // different than the bounding box of the text
        getLabelView(location).getHitRect(rect);

        //adjusting by the pin view
        rect.offset(this.getLeft(), this.getTop());

        return rect;

    }
}
