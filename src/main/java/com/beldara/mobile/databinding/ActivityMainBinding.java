/*
 * Binds the main activity layout's four views (an image, a web view, a video view and a linear
 * layout) to typed fields. inflate loads the layout detached, adds it to the parent only when
 * asked, and passes the root to bind. bind resolves each id in turn and either returns the binding
 * or throws, naming the first id it could not find.
 */
package com.beldara.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldara.mobile.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView gameLoadingCover;

  @NonNull
  public final WebView launcherWebView;

  @NonNull
  public final VideoView splashVideoView;

  @NonNull
  public final LinearLayout zbtAccessOverlay;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView gameLoadingCover,
      @NonNull WebView launcherWebView, @NonNull VideoView splashVideoView,
      @NonNull LinearLayout zbtAccessOverlay) {
    this.rootView = rootView;
    this.gameLoadingCover = gameLoadingCover;
    this.launcherWebView = launcherWebView;
    this.splashVideoView = splashVideoView;
    this.zbtAccessOverlay = zbtAccessOverlay;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches; when attachToParent is true, parent must be non-null or
    // addView throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // A null lookup breaks out with id holding the failed resource, so the code after this block
    // runs only on failure. The lookups run in declaration order, so if both the web view and the
    // video view are absent, launcherWebView's id is the one reported.
    missingId: {
      id = R.id.gameLoadingCover;
      ImageView gameLoadingCover = ViewBindings.findChildViewById(rootView, id);
      if (gameLoadingCover == null) {
        break missingId;
      }

      id = R.id.launcherWebView;
      WebView launcherWebView = ViewBindings.findChildViewById(rootView, id);
      if (launcherWebView == null) {
        break missingId;
      }

      id = R.id.splashVideoView;
      VideoView splashVideoView = ViewBindings.findChildViewById(rootView, id);
      if (splashVideoView == null) {
        break missingId;
      }

      id = R.id.zbtAccessOverlay;
      LinearLayout zbtAccessOverlay = ViewBindings.findChildViewById(rootView, id);
      if (zbtAccessOverlay == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup, so a root that is not a ConstraintLayout
      // throws ClassCastException rather than the missing-id message.
      return new ActivityMainBinding((ConstraintLayout) rootView, gameLoadingCover, launcherWebView,
          splashVideoView, zbtAccessOverlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
