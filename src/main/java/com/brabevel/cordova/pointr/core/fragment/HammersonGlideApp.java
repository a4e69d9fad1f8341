/*
 * Declares an AppGlideModule that overrides nothing, so Glide's default settings apply.
 */
package com.brabevel.cordova.pointr.core.fragment;

import com.bumptech.glide.module.AppGlideModule;

public class HammersonGlideApp extends AppGlideModule {
}
