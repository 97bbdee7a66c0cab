/*
 * Binds the task dialog layout, rooted at a ScrollView, to typed references for its fifteen child
 * views: seven EditText inputs, two CheckBoxes, three TextViews, a MaterialButton, a
 * MaterialSwitch and a LinearLayout. The inflate overloads produce the view tree and pass its root
 * to bind. bind searches for each child by id and returns a binding only when all fifteen are
 * found. Because construction goes only through bind, every public field is non-null once a
 * binding exists.
 */
package com.belsatra.keywordwatcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belsatra.keywordwatcher.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class DialogTaskBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox enabledCheck;

  /**
   * Every EditText field hands back raw text; the binding does no parsing or validation, which is
   * left to whoever reads the fields.
   */
  @NonNull
  public final EditText excludeKeywordsInput;

  @NonNull
  public final EditText intervalInput;

  @NonNull
  public final EditText keywordsInput;

  @NonNull
  public final EditText nameInput;

  @NonNull
  public final CheckBox repeatAlertCheck;

  @NonNull
  public final TextView scopeErrorText;

  @NonNull
  public final EditText scopeInput;

  @NonNull
  public final EditText scopeLevelInput;

  @NonNull
  public final EditText urlInput;

  @NonNull
  public final TextView urlPrefix;

  @NonNull
  public final MaterialButton websiteLoginButton;

  /**
   * Held as a LinearLayout alongside the separate login switch, button and status fields, so
   * callers can act on that container as a single view.
   */
  @NonNull
  public final LinearLayout websiteLoginRow;

  @NonNull
  public final TextView websiteLoginStatusText;

  @NonNull
  public final MaterialSwitch websiteLoginSwitch;

  /**
   * Private; bind is its only caller and passes fifteen views already checked for null, in the
   * same order as the fields.
   */
  private DialogTaskBinding(@NonNull ScrollView rootView, @NonNull CheckBox enabledCheck,
      @NonNull EditText excludeKeywordsInput, @NonNull EditText intervalInput,
      @NonNull EditText keywordsInput, @NonNull EditText nameInput,
      @NonNull CheckBox repeatAlertCheck, @NonNull TextView scopeErrorText,
      @NonNull EditText scopeInput, @NonNull EditText scopeLevelInput, @NonNull EditText urlInput,
      @NonNull TextView urlPrefix, @NonNull MaterialButton websiteLoginButton,
      @NonNull LinearLayout websiteLoginRow, @NonNull TextView websiteLoginStatusText,
      @NonNull MaterialSwitch websiteLoginSwitch) {
    this.rootView = rootView;
    this.enabledCheck = enabledCheck;
    this.excludeKeywordsInput = excludeKeywordsInput;
    this.intervalInput = intervalInput;
    this.keywordsInput = keywordsInput;
    this.nameInput = nameInput;
    this.repeatAlertCheck = repeatAlertCheck;
    this.scopeErrorText = scopeErrorText;
    this.scopeInput = scopeInput;
    this.scopeLevelInput = scopeLevelInput;
    this.urlInput = urlInput;
    this.urlPrefix = urlPrefix;
    this.websiteLoginButton = websiteLoginButton;
    this.websiteLoginRow = websiteLoginRow;
    this.websiteLoginStatusText = websiteLoginStatusText;
    this.websiteLoginSwitch = websiteLoginSwitch;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTaskBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is neither attached nor given layout parameters
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the ScrollView root itself. Attaching, when
    // requested, happens through addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTaskBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // Each lookup sets id before searching, so a break leaves id pointing at the child that
    // failed. With fifteen checks in a fixed order, a layout missing both nameInput and urlInput
    // reports nameInput.
    missingId: {
      id = R.id.enabledCheck;
      CheckBox enabledCheck = ViewBindings.findChildViewById(rootView, id);
      if (enabledCheck == null) {
        break missingId;
      }

      id = R.id.excludeKeywordsInput;
      EditText excludeKeywordsInput = ViewBindings.findChildViewById(rootView, id);
      if (excludeKeywordsInput == null) {
        break missingId;
      }

      id = R.id.intervalInput;
      EditText intervalInput = ViewBindings.findChildViewById(rootView, id);
      if (intervalInput == null) {
        break missingId;
      }

      id = R.id.keywordsInput;
      EditText keywordsInput = ViewBindings.findChildViewById(rootView, id);
      if (keywordsInput == null) {
        break missingId;
      }

      id = R.id.nameInput;
      EditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.repeatAlertCheck;
      CheckBox repeatAlertCheck = ViewBindings.findChildViewById(rootView, id);
      if (repeatAlertCheck == null) {
        break missingId;
      }

      id = R.id.scopeErrorText;
      TextView scopeErrorText = ViewBindings.findChildViewById(rootView, id);
      if (scopeErrorText == null) {
        break missingId;
      }

      id = R.id.scopeInput;
      EditText scopeInput = ViewBindings.findChildViewById(rootView, id);
      if (scopeInput == null) {
        break missingId;
      }

      id = R.id.scopeLevelInput;
      EditText scopeLevelInput = ViewBindings.findChildViewById(rootView, id);
      if (scopeLevelInput == null) {
        break missingId;
      }

      id = R.id.urlInput;
      EditText urlInput = ViewBindings.findChildViewById(rootView, id);
      if (urlInput == null) {
        break missingId;
      }

      id = R.id.urlPrefix;
      TextView urlPrefix = ViewBindings.findChildViewById(rootView, id);
      if (urlPrefix == null) {
        break missingId;
      }

      id = R.id.websiteLoginButton;
      MaterialButton websiteLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (websiteLoginButton == null) {
        break missingId;
      }

      id = R.id.websiteLoginRow;
      LinearLayout websiteLoginRow = ViewBindings.findChildViewById(rootView, id);
      if (websiteLoginRow == null) {
        break missingId;
      }

      id = R.id.websiteLoginStatusText;
      TextView websiteLoginStatusText = ViewBindings.findChildViewById(rootView, id);
      if (websiteLoginStatusText == null) {
        break missingId;
      }

      id = R.id.websiteLoginSwitch;
      MaterialSwitch websiteLoginSwitch = ViewBindings.findChildViewById(rootView, id);
      if (websiteLoginSwitch == null) {
        break missingId;
      }

      // The root must itself be a ScrollView; any other root type throws ClassCastException here,
      // after all children were found.
      return new DialogTaskBinding((ScrollView) rootView, enabledCheck, excludeKeywordsInput,
          intervalInput, keywordsInput, nameInput, repeatAlertCheck, scopeErrorText, scopeInput,
          scopeLevelInput, urlInput, urlPrefix, websiteLoginButton, websiteLoginRow,
          websiteLoginStatusText, websiteLoginSwitch);
    }
    // getResourceName gives the id's package:type/entry name; an id with no resource name would
    // make this call throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
