/*
 * Inflates or wraps the loadingscreen layout and exposes its linear progress indicator, image,
 * text and root ConstraintLayout as typed fields. Both inflate overloads finish in bind. bind
 * checks the three children by id in order and throws a NullPointerException naming the first
 * absent one. loadscreenMainLayout and rootView are the same root object.
 */
package com.beldara.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldara.mobile.R;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class LoadingscreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearProgressIndicator linearProgressIndicator;

  @NonNull
  public final ImageView loadingImage;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final ConstraintLayout loadscreenMainLayout;

  private LoadingscreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearProgressIndicator linearProgressIndicator, @NonNull ImageView loadingImage,
      @NonNull TextView loadingText, @NonNull ConstraintLayout loadscreenMainLayout) {
    this.rootView = rootView;
    this.linearProgressIndicator = linearProgressIndicator;
    this.loadingImage = loadingImage;
    this.loadingText = loadingText;
    this.loadscreenMainLayout = loadscreenMainLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingscreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingscreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and then calling addView lets the inflater use parent for layout params
    // without attaching; a null parent with attachToParent true would fail at addView.
    View root = inflater.inflate(R.layout.loadingscreen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingscreenBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup exits the block early and id then names the view that was not found, for
    // example loadingText when only that child is absent.
    missingId: {
      id = R.id.linearProgressIndicator;
      LinearProgressIndicator linearProgressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (linearProgressIndicator == null) {
        break missingId;
      }

      id = R.id.loadingImage;
      ImageView loadingImage = ViewBindings.findChildViewById(rootView, id);
      if (loadingImage == null) {
        break missingId;
      }

      id = R.id.loadingText;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      // The root is cast, not looked up, so bind expects the given view to be the ConstraintLayout
      // root itself.
      ConstraintLayout loadscreenMainLayout = (ConstraintLayout) rootView;

      return new LoadingscreenBinding((ConstraintLayout) rootView, linearProgressIndicator,
          loadingImage, loadingText, loadscreenMainLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
