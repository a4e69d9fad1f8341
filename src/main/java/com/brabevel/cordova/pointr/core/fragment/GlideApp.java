package com.brabevel.cordova.pointr.core.fragment;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;

/**
 * Entry point of the app's Glide API: hands out {@link GlideRequests}.
 */
public final class GlideApp {

    private static final RequestManagerRetriever RETRIEVER =
            new RequestManagerRetriever(GlideRequests::new);

    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Activity activity) {
        return (GlideRequests) RETRIEVER.get(activity);
    }
}
