/*
 * Inflates or wraps the main_render_screen layout and exposes its root FrameLayout, a SurfaceView
 * and a FrameLayout named uiLayout. bind takes the root as mainFlRoot and then requires both
 * children, throwing a NullPointerException with the resource name of the first one missing.
 */
package com.beldara.mobile.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldara.mobile.R;

public final class MainRenderScreenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout mainFlRoot;

  @NonNull
  public final SurfaceView mainSv;

  @NonNull
  public final FrameLayout uiLayout;

  private MainRenderScreenBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout mainFlRoot,
      @NonNull SurfaceView mainSv, @NonNull FrameLayout uiLayout) {
    this.rootView = rootView;
    this.mainFlRoot = mainFlRoot;
    this.mainSv = mainSv;
    this.uiLayout = uiLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainRenderScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainRenderScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done only by addView when attachToParent is true, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.main_render_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainRenderScreenBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a FrameLayout throws
      // ClassCastException rather than the missing-view error.
      FrameLayout mainFlRoot = (FrameLayout) rootView;
      id = R.id.main_sv;
      SurfaceView mainSv = ViewBindings.findChildViewById(rootView, id);
      if (mainSv == null) {
        break missingId;
      }

      id = R.id.ui_layout;
      FrameLayout uiLayout = ViewBindings.findChildViewById(rootView, id);
      if (uiLayout == null) {
        break missingId;
      }

      return new MainRenderScreenBinding((FrameLayout) rootView, mainFlRoot, mainSv, uiLayout);
    }
    // Reached only after a break, so id holds the last id tried: main_sv or ui_layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
