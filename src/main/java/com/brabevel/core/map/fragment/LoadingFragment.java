package com.brabevel.core.map.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brabevel.core.R;
import com.brabevel.core.map.ui.PointrProgressSpinner;

/**
 * Loading UI with a progress spinner and a message.
 */
public class LoadingFragment extends Fragment {

    public static final String TAG = LoadingFragment.class.getSimpleName();

    //UI
    protected TextView loadingTextView;
    private PointrProgressSpinner progressBar;
    private ImageView logo;
    private String message;
    private boolean progressVisible = true;


    public LoadingFragment() {
    }

    public static LoadingFragment newInstance() {
        return new LoadingFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pointr_loading, container, false);
        loadingTextView = view.findViewById(R.id.text_loading);
        progressBar = view.findViewById(R.id.pointr_progress);
        logo = view.findViewById(R.id.toolbar_logo);
        // The view references are set here so that the setters below can tell whether the view
        // exists yet.
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Applies any progress state or text that was given before the view existed.
        progressBar.show(progressVisible);
        loadingTextView.setText(message);

        if (!TextUtils.isEmpty(message)) {
            logo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loadingTextView = null;
        progressBar = null;
        logo = null;
    }

    /**
     * The value is always stored and applied in onViewCreated. Once the view exists, it also
     * goes straight to the spinner.
     */
    public void showProgress(boolean show) {
        this.progressVisible = show;
        if (null != progressBar) {
            progressBar.show(show);
        }
    }

    /**
     * The text is always stored, and when the view is created the logo appears only if that text is
     * non-empty. Once the view exists, the logo is shown for any text, including empty text.
     */
    public void setText(String text) {
        this.message = text;
        if (null != loadingTextView) {
            logo.setVisibility(View.VISIBLE);
            loadingTextView.setText(text);
        }
    }

}
