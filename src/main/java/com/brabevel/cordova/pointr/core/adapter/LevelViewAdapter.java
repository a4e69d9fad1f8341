/*
 * Shows level rows in a RecyclerView and diffs each submitted list with the callback passed to the
 * constructor. Each row is inflated from the level item layout and bound to its LevelModel. The
 * row shows the level name, a marker for the current level, and a selected or plain background. A
 * tap sends the row's model and position to the registered OnLevelClickedListener.
 * setOnLevelClickedListener must be called before any row can be tapped, because the click handler
 * calls the listener without checking it for null.
 */
package com.brabevel.cordova.pointr.core.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.almefen.unionsquare.R;
import com.brabevel.cordova.pointr.core.LevelModel;
import com.brabevel.cordova.pointr.core.LevelSelectorContract;
import com.brabevel.core.nativecore.wrappers.Plog;

public class LevelViewAdapter extends ListAdapter<LevelModel, LevelViewAdapter.LevelViewHolder> {

    /**
     * Read when a row is clicked rather than when it is bound, so setting a new listener also
     * affects rows already on screen.
     */
    private LevelSelectorContract.OnLevelClickedListener listener;

    public LevelViewAdapter(@NonNull DiffUtil.ItemCallback<LevelModel> diffCallback) {
        super(diffCallback);
    }

    public void setOnLevelClickedListener(LevelSelectorContract.OnLevelClickedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public LevelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new LevelViewHolder(inflater.inflate(R.layout.level_item_layout, parent, false));
    }

    /**
     * The model is captured when the row is bound, and the adapter position is read when the row
     * is clicked, so both reach the listener current.
     */
    @Override
    public void onBindViewHolder(@NonNull LevelViewHolder holder, int position) {
        LevelModel levelModel = getItem(position);
        holder.itemView.setOnClickListener(view -> {
            int clickedPos = holder.getAdapterPosition();
            // NO_POSITION means the row was removed or the adapter is between updates, so the tap
            // is dropped instead of reporting a stale index.
            if (clickedPos != RecyclerView.NO_POSITION) {
                listener.onLevelClicked(levelModel, clickedPos);
            }
        });
        holder.bind(levelModel);
    }

    class LevelViewHolder extends RecyclerView.ViewHolder {

        private TextView levelText;
        private RelativeLayout levelLayout;
        private ImageView currentLevelIndicator;

        public LevelViewHolder(View itemView) {
            super(itemView);
            levelText = itemView.findViewById(R.id.level_text);
            levelLayout = itemView.findViewById(R.id.level_layout);
            currentLevelIndicator = itemView.findViewById(R.id.current_level_indicator);
        }

        public void bind(LevelModel levelModel) {
            // Logs at warning level on every bind, and the call relies on toString of the model.
            Plog.w("binding level: " + levelModel.toString());
            levelText.setText(levelModel.getLevelName());

            // Both branches set visibility because view holders are recycled; a row reused from
            // the current level would otherwise keep its marker, and GONE also removes the
            // marker's space.
            if (levelModel.isCurrentLevel()) {
                currentLevelIndicator.setVisibility(View.VISIBLE);
            } else {
                currentLevelIndicator.setVisibility(View.GONE);
            }

            // Both branches set a background so that a recycled row that was once selected does
            // not keep the selected drawable.
            if (levelModel.isSelected()) {
                levelLayout.setBackground(itemView.getContext().getDrawable(R.drawable.level_btn_selected_bg));
            } else {
                levelLayout.setBackground(itemView.getContext().getDrawable(R.drawable.level_btn_bg));
            }
        }

    }

}
