/*
 * Shows levels in a RecyclerView inside a given layout and tracks which level is marked current
 * and which is selected. Clicks go to the presenter, and the view methods update model flags and
 * adapter rows. Each incoming list is reversed in place, and positions after reversal are recorded
 * in a map and two pairs, which setLevelAsCurrentLevel and onMapLevelChanged use to find rows by
 * level id. UI work is posted to the layout, so it runs later on the UI thread in call order.
 */
package com.brabevel.cordova.pointr.core.view;

import android.util.Pair;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.almefen.unionsquare.R;
import com.brabevel.cordova.pointr.core.LevelModel;
import com.brabevel.cordova.pointr.core.LevelSelectorContract;
import com.brabevel.cordova.pointr.core.adapter.GenericItemDiffCallback;
import com.brabevel.cordova.pointr.core.adapter.LevelViewAdapter;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LevelSelectorView implements LevelSelectorContract.View {

    private RelativeLayout layout;
    private RecyclerView recyclerView;
    private LevelViewAdapter adapter;
    private LevelSelectorContract.Presenter presenter;
    /**
     * Maps each level to its position in the reversed list and is rebuilt on each show or update.
     */
    private Map<LevelModel, Integer> mapOfLevelAndPositions = new HashMap<>();
    /**
     * Both pairs keep their old values when a new list marks no level as selected or current.
     */
    private Pair<LevelModel, Integer> selectedLevelPair = null;
    private Pair<LevelModel, Integer> currentLevelPair = null;

    public LevelSelectorView(RelativeLayout layout, LevelSelectorContract.Presenter presenter) {
        this.layout = layout;
        this.presenter = presenter;
        initializeAdapter();
    }

    private void initializeAdapter() {
        adapter = new LevelViewAdapter(new GenericItemDiffCallback<>());
        // Forwards the clicked model and its adapter position to the presenter.
        adapter.setOnLevelClickedListener((levelModel, position) -> presenter.onLevelClicked(levelModel, position));
        recyclerView = (RecyclerView) this.layout.findViewById(R.id.level_item_recycler_view);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void showLevelView() {
        this.layout.post( () -> layout.setVisibility(android.view.View.VISIBLE));
    }

    @Override
    public void showLevelView(List<LevelModel> levels) {
        mapOfLevelAndPositions.clear();
        // Reverses the caller's list object itself, so all positions below refer to the reversed
        // order.
        Collections.reverse(levels);
        int positionIterator = 0;
        for (LevelModel level: levels) {
            if (level.isCurrentLevel()) {
                currentLevelPair = new Pair<>(level, positionIterator);
            }
            if (level.isSelected()) {
                selectedLevelPair = new Pair<>(level, positionIterator);
            }
            mapOfLevelAndPositions.put(level, positionIterator++);
        }
        this.layout.post( () -> {
            layout.setVisibility(android.view.View.VISIBLE);
            recyclerView.setVisibility(android.view.View.VISIBLE);
            // initializeAdapter then builds yet another adapter with the click listener and sets
            // it on the recycler, so each show starts from a fresh adapter.
            adapter = new LevelViewAdapter(new GenericItemDiffCallback<>());
            initializeAdapter();
            adapter.submitList(levels);
            // Scrolls to the last row, which is the first level of the list as it was passed in.
            recyclerView.smoothScrollToPosition(levels.size() - 1);
        });
    }

    @Override
    public void updateLevelView(List<LevelModel> levels) {
        mapOfLevelAndPositions.clear();
        Collections.reverse(levels);
        int currentPosition = 0;
        for (LevelModel level: levels) {
            if (level.isCurrentLevel()) {
                currentLevelPair = new Pair<>(level, currentPosition);
            }
            if (level.isSelected()) {
                selectedLevelPair = new Pair<>(level, currentPosition);
            }
            mapOfLevelAndPositions.put(level, currentPosition++);
        }
        // Keeps the existing adapter and lets the diff callback work out which rows changed.
        this.layout.post( () -> adapter.submitList( levels));
    }

    @Override
    public void setLevelAsCurrentLevel(int levelId) {
        // The level is already current, so nothing needs redrawing.
        if (currentLevelPair != null && currentLevelPair.first.getLevelId() == levelId) {
            return;
        }
        // MIN_VALUE marks that no matching level was found.
        int newCurrentLevelPosition = Integer.MIN_VALUE;
        LevelModel newCurrentLevelModel = null;
        for (Map.Entry<LevelModel, Integer> entry: mapOfLevelAndPositions.entrySet()) {
           if (entry.getKey().getLevelId() == levelId) {
               newCurrentLevelModel = entry.getKey();
               newCurrentLevelPosition = entry.getValue();
               break;
           }
        }
        if (newCurrentLevelModel == null || newCurrentLevelPosition == Integer.MIN_VALUE) {
            Plog.w("Cannot find the level in the map of levels in the level selector. Level: " + levelId);
            return;
        }

        if (currentLevelPair != null) {
            currentLevelPair.first.setCurrentLevel(false);
            final int previousPosition = currentLevelPair.second;
            // The old row's redraw is posted before the new one's. currentLevelPair is updated
            // right away on the caller's thread, so later calls see the new current level before
            // the posts run.
            this.layout.post( () -> {
                adapter.notifyItemChanged(previousPosition);
            });
        }
        newCurrentLevelModel.setCurrentLevel(true);
        final int finalNewPosition = newCurrentLevelPosition;
        this.layout.post( () -> {
            adapter.notifyItemChanged(finalNewPosition);
            // Also redraws every row after the single-row change.
            adapter.notifyDataSetChanged();
        });
        currentLevelPair = new Pair<>(newCurrentLevelModel, newCurrentLevelPosition);
    }

    @Override
    public void highlightLevel(LevelModel levelModel, int position) {
        // The whole swap runs on the UI thread, so selectedLevelPair is read and written there,
        // unlike show and update, which set it on the caller's thread.
        this.layout.post( () -> {
            if (selectedLevelPair != null) {
                selectedLevelPair.first.setSelected(false);
                adapter.notifyItemChanged(selectedLevelPair.second);
            }
            levelModel.setSelected(true);
            adapter.notifyItemChanged(position);
            selectedLevelPair = new Pair<>(levelModel, position);
        });
    }

    @Override
    public void onMapLevelChanged(int levelId) {
        // A level id that is not in the map does nothing.
        for (Map.Entry<LevelModel, Integer> entry: mapOfLevelAndPositions.entrySet()) {
            if (entry.getKey().getLevelId() == levelId) {
                highlightLevel(entry.getKey(), entry.getValue());
                break;
            }
        }
    }

    @Override
    public void hideLevelView() {
        this.layout.post( () -> layout.setVisibility(android.view.View.GONE));
    }
}
