/*
 * Lists navigation steps in a RecyclerView and diffs each submitted list with the callback given
 * to the constructor. Each row is inflated from the navigation step layout and bound to one
 * NavigationStepModel. The row shows the step's direction message and an icon from the model's
 * drawable resource id. A distance line appears only when the message is the go-straight text.
 */
package com.brabevel.cordova.pointr.core.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.almefen.unionsquare.R;
import com.brabevel.cordova.pointr.core.NavigationStepModel;

public class NavigationStepsAdapter extends ListAdapter<NavigationStepModel, NavigationStepsAdapter.NavigationStepViewHolder> {

    public NavigationStepsAdapter(@NonNull DiffUtil.ItemCallback<NavigationStepModel> diffCallback) {
        super(diffCallback);
    }

    @NonNull
    @Override
    public NavigationStepViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new NavigationStepViewHolder(inflater.inflate(R.layout.navigation_step_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull NavigationStepViewHolder holder, int position) {
        NavigationStepModel stepModel = getItem(position);
        holder.bind(stepModel);
    }

    class NavigationStepViewHolder extends RecyclerView.ViewHolder {

        private TextView navigationDirection;
        private TextView navigationDistanceText;
        private ImageView navigationImage;

        NavigationStepViewHolder(@NonNull View itemView) {
            super(itemView);
            navigationDirection = itemView.findViewById(R.id.navigation_direction_message);
            navigationDistanceText = itemView.findViewById(R.id.navigation_distance_text);
            navigationImage = itemView.findViewById(R.id.navigation_direction_img);
        }

        void bind(@NonNull NavigationStepModel stepModel) {
            navigationDirection.setText(stepModel.getDirectionMessage());
            // Turns auto-sizing off for the direction text, so the message keeps the view's fixed
            // text size whatever its length.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(navigationDirection, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
            // getDirectionMessage must not be null here. Matching ignores letter case against the
            // localized go_straight string, so a message that differs only in capitals still gets
            // the distance line.
            if (stepModel.getDirectionMessage().equalsIgnoreCase(itemView.getContext().getString(R.string.go_straight))) {
                navigationDistanceText.setVisibility(View.VISIBLE);
                // The distance is turned into a string with String.valueOf and put into the
                // nav_details_distance format resource.
                navigationDistanceText.setText(itemView.getContext().getString(R.string.nav_details_distance, String.valueOf(stepModel.getDistance())));
            } else {
                // INVISIBLE, unlike GONE, keeps the distance view's space, so rows keep the same
                // height and layout whether a distance shows or not.
                navigationDistanceText.setVisibility(View.INVISIBLE);
            }
            // getImageRes must be a valid drawable resource id, which is resolved with the row's
            // context and its theme.
            navigationImage.setImageDrawable(itemView.getContext().getDrawable(stepModel.getImageRes()));
        }
    }

}
