/*
 * Feeds POI groups from the shared PoiManager to a filterable list, such as an autocomplete field.
 * results starts as all POI groups, is replaced on the main thread whenever the manager reports an
 * update, and is replaced again by search results when the filter runs; getCount and getItem lock
 * on the adapter while reading it. destroy must be called to unregister the listener added in the
 * constructor.
 */
package com.brabevel.core.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brabevel.core.R;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.management.PoiManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.poi.models.PoiContainer;
import com.brabevel.core.poi.models.PoiGroup;

import java.util.ArrayList;
import java.util.List;

public class PoiSuggestionsAdapter extends BaseAdapter implements Filterable {
    private final PoiManager poiManager;

    private List<PoiGroup> results = new ArrayList<>();
    private Context mContext;
    private PoiManager.Listener poiListener;

    public PoiSuggestionsAdapter(Context context) {
        mContext = context;
        this.poiManager = Pointr.getPointr().getPoiManager();

        // Without a manager no listener is registered and results stays empty, so the list shows
        // nothing and filtering returns no matches.
        if (this.poiManager == null) {
            Plog.e("Cannot reach PoiManager");
            return;
        }

        this.poiManager.addListener(poiListener = new PoiManager.Listener() {
            @Override
            public void onPoiUpdated() {
                PoiContainer poiContainer = poiManager.getAllPoi();

                if (poiContainer != null) {
                    // The update is posted to the main looper so that the list swap and
                    // notifyDataSetChanged run on the UI thread, whatever thread the manager calls
                    // from.
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                        synchronized (PoiSuggestionsAdapter.this) {
                            results = poiContainer.getPoiGroupList();
                        }
                        notifyDataSetChanged();
                    });
                }
            }

            @Override
            public void onTriggerPoiEntered(Poi poi) {
            }

            @Override
            public void onTriggerPoiExited(Poi poi) {
            }
        });

        // get initial POIs
        PoiContainer poiContainer = poiManager.getAllPoi();

        // The listener is registered before this first read, so an update that arrives in between
        // is still applied afterwards.
        if (poiContainer != null) {
            synchronized (this) {
                results = poiContainer.getPoiGroupList();
            }
        }
    }

    /**
     * Stops the POI updates, so the manager no longer holds this adapter.
     */
    public void destroy() {
        if (poiManager != null) {
            poiManager.removeListener(poiListener);
        }
    }


        @Override
        public synchronized int getCount() {
            return results.size();
        }


        @Override
        public synchronized PoiGroup getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the ID, so IDs do not stay with an item once results is
            // replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, and only its two texts are overwritten.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_poi, parent, false);
            }

            ((TextView)convertView.findViewById(R.id.poi_name)).setText(getItem(position).getName());
            ((TextView)convertView.findViewById(R.id.poi_description)).setText(getItem(position).getDescription());
            return convertView;
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    Filter.FilterResults filterResults = new Filter.FilterResults();
                    if (constraint != null && poiManager != null) {
                        poiContainer = poiManager.searchPoi(constraint.toString());

                        // Assign the data to the FilterResults
                        if (poiContainer != null) {
                            List<PoiGroup> poiList = poiContainer.getPoiGroupList();
                            filterResults.values = poiList;
                            filterResults.count = poiList.size();
                        }
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                    // An empty or null result keeps the previous list in results and only
                    // invalidates the view, so the last non-empty suggestions are not cleared.
                    if (results != null && results.count > 0) {
                        PoiSuggestionsAdapter.this.results = (List<PoiGroup>) results.values;
                        notifyDataSetChanged();
                    }
                    else {
                        notifyDataSetInvalidated();
                    }
                }};
            return filter;
        }

    /**
     * Set by every search the filter makes, including when the search returns null.
     */
    public PoiContainer poiContainer;
}
