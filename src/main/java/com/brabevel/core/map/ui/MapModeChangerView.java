/*
 * A floating action button that reports each tap to one listener and passes itself along. It is
 * shown or hidden through the Hideable contract using the button's animated show and hide. The
 * listener field starts null and is set by setMapModeChangerListener, where a later call replaces
 * the earlier listener.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brabevel.core.map.interfaces.Hideable;

public class MapModeChangerView extends FloatingActionButton implements View.OnClickListener, Hideable {

    public MapModeChangerView(Context context) {
        this(context, null);
    }

    public MapModeChangerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapModeChangerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The view is its own click listener, so an outside setOnClickListener call would replace
        // this and stop taps from reaching the mode listener.
        setOnClickListener(this);
    }

    @Override
    public void setVisibility(boolean shouldShow) {
        if (shouldShow) {
            show();
        } else {
            hide();
        }
    }

    /////////////////////////////////////////////////////////////////////
    ////////////////////// Interface methods //////////////////////////
    ///////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // Needs the listener to be set before the first tap. Passing the view lets one listener
        // tell several mode views apart.
        mapModeChangerListener.userDidTapOnMapModeView(this);
    }

    public void setMapModeChangerListener(Listener mapModeChangerListener) {
        this.mapModeChangerListener = mapModeChangerListener;
    }

    ///////////////////////////////////////////////////////////////////////////////
    //////////////////////////// MapModeChanger button listener //////////////////////////
    ///////////////////////////////////////////////////////////////////////////////

    private Listener mapModeChangerListener;



    public interface Listener {
        /*
        * Called when user clicked the button.
        * */
        void userDidTapOnMapModeView(MapModeChangerView mapModeView);
    }


}
