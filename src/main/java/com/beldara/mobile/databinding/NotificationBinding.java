/*
 * Inflates or wraps the notification layout and exposes its LinearLayout root, two buttons, a
 * frame, an icon, a progress bar, title and text views and a plain view as typed fields. Both
 * inflate overloads end in bind. bind looks up the eight children by id in a fixed order and
 * throws a NullPointerException naming the first id not found. dwRoot is the root itself rather
 * than a looked-up child.
 */
package com.beldara.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldara.mobile.R;

public final class NotificationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView.
   */
  @NonNull
  public final LinearLayout dwRoot;

  @NonNull
  public final Button notFirstButton;

  @NonNull
  public final FrameLayout notFl;

  @NonNull
  public final ImageView notIcon;

  @NonNull
  public final ProgressBar notProgress;

  @NonNull
  public final Button notSecondButton;

  @NonNull
  public final TextView notText;

  @NonNull
  public final TextView notTitle;

  /**
   * Typed only as View, so callers get no widget-specific methods from it.
   */
  @NonNull
  public final View notView;

  private NotificationBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout dwRoot,
      @NonNull Button notFirstButton, @NonNull FrameLayout notFl, @NonNull ImageView notIcon,
      @NonNull ProgressBar notProgress, @NonNull Button notSecondButton, @NonNull TextView notText,
      @NonNull TextView notTitle, @NonNull View notView) {
    this.rootView = rootView;
    this.dwRoot = dwRoot;
    this.notFirstButton = notFirstButton;
    this.notFl = notFl;
    this.notIcon = notIcon;
    this.notProgress = notProgress;
    this.notSecondButton = notSecondButton;
    this.notText = notText;
    this.notTitle = notTitle;
    this.notView = notView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment; the caller adds the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to addView below so it happens only when asked, and then parent must be
    // non-null.
    View root = inflater.inflate(R.layout.notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationBinding bind(@NonNull View rootView) {
    int id;
    // The checks run in field order from not_first_button to not_view. When several children are
    // missing, only the first one found absent is reported, because each miss breaks out at once
    // with id set to that view.
    missingId: {
      // The root is cast to LinearLayout before any lookup, so a root of another type throws
      // ClassCastException instead.
      LinearLayout dwRoot = (LinearLayout) rootView;

      id = R.id.not_first_button;
      Button notFirstButton = ViewBindings.findChildViewById(rootView, id);
      if (notFirstButton == null) {
        break missingId;
      }

      id = R.id.not_fl;
      FrameLayout notFl = ViewBindings.findChildViewById(rootView, id);
      if (notFl == null) {
        break missingId;
      }

      id = R.id.not_icon;
      ImageView notIcon = ViewBindings.findChildViewById(rootView, id);
      if (notIcon == null) {
        break missingId;
      }

      id = R.id.not_progress;
      ProgressBar notProgress = ViewBindings.findChildViewById(rootView, id);
      if (notProgress == null) {
        break missingId;
      }

      id = R.id.not_second_button;
      Button notSecondButton = ViewBindings.findChildViewById(rootView, id);
      if (notSecondButton == null) {
        break missingId;
      }

      id = R.id.not_text;
      TextView notText = ViewBindings.findChildViewById(rootView, id);
      if (notText == null) {
        break missingId;
      }

      id = R.id.not_title;
      TextView notTitle = ViewBindings.findChildViewById(rootView, id);
      if (notTitle == null) {
        break missingId;
      }

      id = R.id.not_view;
      View notView = ViewBindings.findChildViewById(rootView, id);
      if (notView == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as dwRoot.
      return new NotificationBinding((LinearLayout) rootView, dwRoot, notFirstButton, notFl,
          notIcon, notProgress, notSecondButton, notText, notTitle, notView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
