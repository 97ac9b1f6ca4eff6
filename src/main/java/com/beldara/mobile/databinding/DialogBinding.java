/*
 * Binds the dialog layout's views to typed fields, so callers reach its buttons, captions, text
 * fields, input box, list and scrollable text without repeated lookups. inflate loads the layout
 * detached, adds it to the parent only when asked, and passes the root to bind. bind resolves each
 * child id in a fixed order and either builds the binding or throws a NullPointerException naming
 * the first id it could not find. The root must be a ConstraintLayout, because bind casts it and
 * stores it twice, as rootView and as sdDialogMain.
 */
package com.beldara.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldara.mobile.R;

/**
 * Instances come only from bind, since the constructor is private, so every public field is
 * non-null once a binding is returned.
 */
public final class DialogBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind passes this same root object in as sdDialogMain too.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout dialog;

  @NonNull
  public final ConstraintLayout dialogButtons;

  /**
   * The four numbered fields are separate TextViews, each looked up by its own id in order one to
   * four.
   */
  @NonNull
  public final TextView dialogField1;

  @NonNull
  public final TextView dialogField2;

  @NonNull
  public final TextView dialogField3;

  @NonNull
  public final TextView dialogField4;

  @NonNull
  public final ConstraintLayout sdButtonNegative;

  @NonNull
  public final TextView sdButtonNegativeText;

  @NonNull
  public final ConstraintLayout sdButtonPositive;

  @NonNull
  public final TextView sdButtonPositiveText;

  @NonNull
  public final ConstraintLayout sdDialogBody;

  @NonNull
  public final TextView sdDialogCaption;

  @NonNull
  public final EditText sdDialogInput;

  @NonNull
  public final ConstraintLayout sdDialogInputLayout;

  @NonNull
  public final LinearLayout sdDialogListLayout;

  @NonNull
  public final RecyclerView sdDialogListRecycler;

  /**
   * Never looked up by id: it is the root view itself, so it refers to the same object getRoot
   * returns.
   */
  @NonNull
  public final ConstraintLayout sdDialogMain;

  @NonNull
  public final ConstraintLayout sdDialogTablistRow;

  @NonNull
  public final TextView sdDialogText;

  @NonNull
  public final ScrollView sdDialogTextLayout;

  /**
   * Only bind calls this, after all its lookups have succeeded, so the arguments are not checked
   * again here.
   */
  private DialogBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout dialog,
      @NonNull ConstraintLayout dialogButtons, @NonNull TextView dialogField1,
      @NonNull TextView dialogField2, @NonNull TextView dialogField3, @NonNull TextView dialogField4,
      @NonNull ConstraintLayout sdButtonNegative, @NonNull TextView sdButtonNegativeText,
      @NonNull ConstraintLayout sdButtonPositive, @NonNull TextView sdButtonPositiveText,
      @NonNull ConstraintLayout sdDialogBody, @NonNull TextView sdDialogCaption,
      @NonNull EditText sdDialogInput, @NonNull ConstraintLayout sdDialogInputLayout,
      @NonNull LinearLayout sdDialogListLayout, @NonNull RecyclerView sdDialogListRecycler,
      @NonNull ConstraintLayout sdDialogMain, @NonNull ConstraintLayout sdDialogTablistRow,
      @NonNull TextView sdDialogText, @NonNull ScrollView sdDialogTextLayout) {
    this.rootView = rootView;
    this.dialog = dialog;
    this.dialogButtons = dialogButtons;
    this.dialogField1 = dialogField1;
    this.dialogField2 = dialogField2;
    this.dialogField3 = dialogField3;
    this.dialogField4 = dialogField4;
    this.sdButtonNegative = sdButtonNegative;
    this.sdButtonNegativeText = sdButtonNegativeText;
    this.sdButtonPositive = sdButtonPositive;
    this.sdButtonPositiveText = sdButtonPositiveText;
    this.sdDialogBody = sdDialogBody;
    this.sdDialogCaption = sdDialogCaption;
    this.sdDialogInput = sdDialogInput;
    this.sdDialogInputLayout = sdDialogInputLayout;
    this.sdDialogListLayout = sdDialogListLayout;
    this.sdDialogListRecycler = sdDialogListRecycler;
    this.sdDialogMain = sdDialogMain;
    this.sdDialogTablistRow = sdDialogTablistRow;
    this.sdDialogText = sdDialogText;
    this.sdDialogTextLayout = sdDialogTextLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment; the caller places the returned
    // root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater is told not to attach, so parent serves only to build layout parameters and
    // attaching happens below through addView. If attachToParent is true, parent must be non-null
    // or addView throws.
    View root = inflater.inflate(R.layout.dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // A lookup that returns null breaks out of this labelled block with id still set to the failed
    // resource, so the code after the block runs only on failure; full success returns from
    // inside. Example: if sd_dialog_input is absent, the lookups from dialog through
    // sd_dialog_caption succeed, id is then set to sd_dialog_input, and the exception names that
    // resource.
    missingId: {
      id = R.id.dialog;
      ConstraintLayout dialog = ViewBindings.findChildViewById(rootView, id);
      if (dialog == null) {
        break missingId;
      }

      id = R.id.dialog_buttons;
      ConstraintLayout dialogButtons = ViewBindings.findChildViewById(rootView, id);
      if (dialogButtons == null) {
        break missingId;
      }

      id = R.id.dialog_field1;
      TextView dialogField1 = ViewBindings.findChildViewById(rootView, id);
      if (dialogField1 == null) {
        break missingId;
      }

      id = R.id.dialog_field2;
      TextView dialogField2 = ViewBindings.findChildViewById(rootView, id);
      if (dialogField2 == null) {
        break missingId;
      }

      id = R.id.dialog_field3;
      TextView dialogField3 = ViewBindings.findChildViewById(rootView, id);
      if (dialogField3 == null) {
        break missingId;
      }

      id = R.id.dialog_field4;
      TextView dialogField4 = ViewBindings.findChildViewById(rootView, id);
      if (dialogField4 == null) {
        break missingId;
      }

      id = R.id.sd_button_negative;
      ConstraintLayout sdButtonNegative = ViewBindings.findChildViewById(rootView, id);
      if (sdButtonNegative == null) {
        break missingId;
      }

      id = R.id.sd_button_negative_text;
      TextView sdButtonNegativeText = ViewBindings.findChildViewById(rootView, id);
      if (sdButtonNegativeText == null) {
        break missingId;
      }

      id = R.id.sd_button_positive;
      ConstraintLayout sdButtonPositive = ViewBindings.findChildViewById(rootView, id);
      if (sdButtonPositive == null) {
        break missingId;
      }

      id = R.id.sd_button_positive_text;
      TextView sdButtonPositiveText = ViewBindings.findChildViewById(rootView, id);
      if (sdButtonPositiveText == null) {
        break missingId;
      }

      id = R.id.sd_dialog_body;
      ConstraintLayout sdDialogBody = ViewBindings.findChildViewById(rootView, id);
      if (sdDialogBody == null) {
        break missingId;
      }

      id = R.id.sd_dialog_caption;
      TextView sdDialogCaption = ViewBindings.findChildViewById(rootView, id);
      if (sdDialogCaption == null) {
        break missingId;
      }

      id = R.id.sd_dialog_input;
      EditText sdDialogInput = ViewBindings.findChildViewById(rootView, id);
      if (sdDialogInput == null) {
        break missingId;
      }

      id = R.id.sd_dialog_input_layout;
      ConstraintLayout sdDialogInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (sdDialogInputLayout == null) {
        break missingId;
      }

      id = R.id.sd_dialog_list_layout;
      LinearLayout sdDialogListLayout = ViewBindings.findChildViewById(rootView, id);
      if (sdDialogListLayout == null) {
        break missingId;
      }

      id = R.id.sd_dialog_list_recycler;
      RecyclerView sdDialogListRecycler = ViewBindings.findChildViewById(rootView, id);
      if (sdDialogListRecycler == null) {
        break missingId;
      }

      // The root is cast rather than looked up, and id is not reassigned. A root of another type
      // therefore fails here with ClassCastException instead of the missing-id message, and only
      // after all earlier lookups passed.
      ConstraintLayout sdDialogMain = (ConstraintLayout) rootView;

      id = R.id.sd_dialog_tablist_row;
      ConstraintLayout sdDialogTablistRow = ViewBindings.findChildViewById(rootView, id);
      if (sdDialogTablistRow == null) {
        break missingId;
      }

      id = R.id.sd_dialog_text;
      TextView sdDialogText = ViewBindings.findChildViewById(rootView, id);
      if (sdDialogText == null) {
        break missingId;
      }

      id = R.id.sd_dialog_text_layout;
      ScrollView sdDialogTextLayout = ViewBindings.findChildViewById(rootView, id);
      if (sdDialogTextLayout == null) {
        break missingId;
      }

      // The root goes in twice, as rootView and as sdDialogMain, matching the constructor's
      // parameter order.
      return new DialogBinding((ConstraintLayout) rootView, dialog, dialogButtons, dialogField1,
          dialogField2, dialogField3, dialogField4, sdButtonNegative, sdButtonNegativeText,
          sdButtonPositive, sdButtonPositiveText, sdDialogBody, sdDialogCaption, sdDialogInput,
          sdDialogInputLayout, sdDialogListLayout, sdDialogListRecycler, sdDialogMain,
          sdDialogTablistRow, sdDialogText, sdDialogTextLayout);
    }
    // Reached only through a break; getResourceName expands the numeric id into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
