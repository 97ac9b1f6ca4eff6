/*
 * Inflates or wraps the dialog_item layout and exposes its background image, four text fields and
 * root ConstraintLayout as typed fields. Both inflate overloads end in bind. bind looks up each
 * child by id in a fixed order and either builds the binding or throws a NullPointerException
 * naming the first id it could not find. The root view also serves as sdDialogItemMain, so the
 * root and that field are the same object.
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

public final class DialogItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView sdDialogItemBg;

  @NonNull
  public final TextView sdDialogItemField1;

  @NonNull
  public final TextView sdDialogItemField2;

  @NonNull
  public final TextView sdDialogItemField3;

  @NonNull
  public final TextView sdDialogItemField4;

  /**
   * Same object as rootView; bind passes the root for both.
   */
  @NonNull
  public final ConstraintLayout sdDialogItemMain;

  private DialogItemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView sdDialogItemBg,
      @NonNull TextView sdDialogItemField1, @NonNull TextView sdDialogItemField2,
      @NonNull TextView sdDialogItemField3, @NonNull TextView sdDialogItemField4,
      @NonNull ConstraintLayout sdDialogItemMain) {
    this.rootView = rootView;
    this.sdDialogItemBg = sdDialogItemBg;
    this.sdDialogItemField1 = sdDialogItemField1;
    this.sdDialogItemField2 = sdDialogItemField2;
    this.sdDialogItemField3 = sdDialogItemField3;
    this.sdDialogItemField4 = sdDialogItemField4;
    this.sdDialogItemMain = sdDialogItemMain;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the view comes back detached.
   */
  @NonNull
  public static DialogItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so attaching happens only through addView below;
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogItemBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block with id still holding the id that
    // failed, and the code after the block turns it into a resource name for the exception.
    missingId: {
      id = R.id.sd_dialog_item_bg;
      ImageView sdDialogItemBg = ViewBindings.findChildViewById(rootView, id);
      if (sdDialogItemBg == null) {
        break missingId;
      }

      id = R.id.sd_dialog_item_field1;
      TextView sdDialogItemField1 = ViewBindings.findChildViewById(rootView, id);
      if (sdDialogItemField1 == null) {
        break missingId;
      }

      id = R.id.sd_dialog_item_field2;
      TextView sdDialogItemField2 = ViewBindings.findChildViewById(rootView, id);
      if (sdDialogItemField2 == null) {
        break missingId;
      }

      id = R.id.sd_dialog_item_field3;
      TextView sdDialogItemField3 = ViewBindings.findChildViewById(rootView, id);
      if (sdDialogItemField3 == null) {
        break missingId;
      }

      id = R.id.sd_dialog_item_field4;
      TextView sdDialogItemField4 = ViewBindings.findChildViewById(rootView, id);
      if (sdDialogItemField4 == null) {
        break missingId;
      }

      // The root must itself be a ConstraintLayout; any other root type makes these casts throw
      // ClassCastException.
      ConstraintLayout sdDialogItemMain = (ConstraintLayout) rootView;

      return new DialogItemBinding((ConstraintLayout) rootView, sdDialogItemBg, sdDialogItemField1,
          sdDialogItemField2, sdDialogItemField3, sdDialogItemField4, sdDialogItemMain);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
