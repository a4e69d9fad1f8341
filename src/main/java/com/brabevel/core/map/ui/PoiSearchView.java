/*
 * Provides a search bar for points of interest: an inflated auto-complete field backed by
 * PoiSuggestionsAdapter. Picking a suggestion hides the keyboard, clears the field and passes the
 * chosen group, wrapped in a PoiContainer, to the map controller. setController must be called
 * before a suggestion is picked, and destroy releases the adapter.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;

import com.brabevel.core.R;
import com.brabevel.core.map.adapter.PoiSuggestionsAdapter;
import com.brabevel.core.map.interfaces.Hideable;
import com.brabevel.core.map.interfaces.MapControllerEvents;
import com.brabevel.core.poi.models.PoiContainer;
import com.brabevel.core.poi.models.PoiGroup;

public class PoiSearchView extends FrameLayout implements Hideable {

    private AutoCompleteTextView textView;
    private PoiSuggestionsAdapter adapter;
    private MapControllerEvents controller;

    public PoiSearchView(Context context) {
        this(context, null);
    }

    public PoiSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PoiSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_search, this);

        textView = findViewById(R.id.poi_search_bar);
        adapter = new PoiSuggestionsAdapter(context);
        textView.setAdapter(adapter);

        // Text and focus are cleared before the controller is told, so the field is empty whatever
        // the selection triggers.
        textView.setOnItemClickListener((parent, view, position, id) -> {
            hideKeyboard();
            PoiGroup poiGroup = adapter.getItem(position);
            textView.setText(null);
            textView.clearFocus();

            PoiContainer container = new PoiContainer(poiGroup);
            controller.setSelectedPoi(container);
        });

    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Maps the Hideable flag onto the View int overload; hidden uses GONE, so the bar takes no
     * layout space.
     */
    @Override
    public void setVisibility(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setController(MapControllerEvents controller) {
        this.controller = controller;
    }

    public void destroy() {
        adapter.destroy();
    }
}
