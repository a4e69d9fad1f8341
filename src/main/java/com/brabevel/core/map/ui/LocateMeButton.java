/*
 * A floating action button with a crosshair icon that passes each click to every registered
 * listener and is shown or hidden through the Hideable contract. Listeners are kept in a
 * copy-on-write set that is created on the first add and dropped when the last one is removed, so
 * a null set means nobody is listening. A separate flag records whether the button's on-screen
 * position should be detected; this class only stores and reports it.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brabevel.core.R;
import com.brabevel.core.map.interfaces.Hideable;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class LocateMeButton extends FloatingActionButton implements View.OnClickListener, Hideable {

    private boolean detectable = true;

    public LocateMeButton(Context context) {
        this(context, null);
    }

    public LocateMeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocateMeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setImageResource(R.drawable.ic_crosshair);
        // The button handles its own clicks, so an outside setOnClickListener call would replace
        // this and stop listeners from being notified.
        setOnClickListener(this);
    }

    /**
     * Only stores the flag for isDetectable; nothing else in this class reads it.
     */
    public void detectPositionOnScreen(boolean shouldDetect) {
        detectable = shouldDetect;
    }

    public boolean isDetectable() {
        return detectable;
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
        if (listeners == null) {
            // no one is listening for this event
            return;
        }
        // Copy-on-write iteration walks a snapshot, so a listener that adds or removes listeners
        // inside its callback does not disturb this loop.
        for (Iterator<Listener> iterator = listeners.iterator(); iterator.hasNext(); ) {
            Listener listener = iterator.next();
            listener.onLocatorClicked();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    //////////////////////////// LocateMe button listener //////////////////////////
    ///////////////////////////////////////////////////////////////////////////////

    private Set<Listener> listeners;

    public void addListener(Listener listener) {
        if (listeners == null) {
            // Being a set, it ignores duplicates: a listener added twice is notified once per
            // click and removed by a single call.
            listeners = new CopyOnWriteArraySet<>();
        }
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        if (listeners != null) {
            listeners.remove(listener);
            if (listeners.size() == 0) {
                listeners = null;// no more listeners, no need to hold on to this object
            }
        }
    }

    public interface Listener {
        /*
        * Called when user clicked the LocateMeButton.
        * */
        void onLocatorClicked();
    }
}
