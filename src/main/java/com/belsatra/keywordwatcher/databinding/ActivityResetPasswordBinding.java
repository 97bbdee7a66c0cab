/*
 * Gives typed access to the activity_reset_password layout: its LinearLayout root, the username,
 * secondary password and new password inputs, and the reset and back-to-login buttons. Either
 * inflate overload inflates the layout and hands the root to bind. bind finds the five children by
 * id in field order and constructs the binding only if all exist; otherwise it throws
 * NullPointerException with the first absent id's resource name.
 */
package com.belsatra.keywordwatcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belsatra.keywordwatcher.R;
import com.google.android.material.button.MaterialButton;

/**
 * Holds views from R.layout.activity_reset_password. All public fields are non-null once bind returns.
 */
public final class ActivityResetPasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton backToLoginButton;

  @NonNull
  public final EditText newPasswordInput;

  @NonNull
  public final MaterialButton resetButton;

  @NonNull
  public final EditText secondaryPasswordInput;

  @NonNull
  public final EditText usernameInput;

  private ActivityResetPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton backToLoginButton, @NonNull EditText newPasswordInput,
      @NonNull MaterialButton resetButton, @NonNull EditText secondaryPasswordInput,
      @NonNull EditText usernameInput) {
    this.rootView = rootView;
    this.backToLoginButton = backToLoginButton;
    this.newPasswordInput = newPasswordInput;
    this.resetButton = resetButton;
    this.secondaryPasswordInput = secondaryPasswordInput;
    this.usernameInput = usernameInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityResetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityResetPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is the layout root, not the parent. Attaching is
    // done afterwards, which dereferences parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_reset_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityResetPasswordBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // If more than one view is absent, only the first in field order is named, starting with
    // backToLoginButton.
    missingId: {
      id = R.id.backToLoginButton;
      MaterialButton backToLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (backToLoginButton == null) {
        break missingId;
      }

      id = R.id.newPasswordInput;
      EditText newPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (newPasswordInput == null) {
        break missingId;
      }

      id = R.id.resetButton;
      MaterialButton resetButton = ViewBindings.findChildViewById(rootView, id);
      if (resetButton == null) {
        break missingId;
      }

      id = R.id.secondaryPasswordInput;
      EditText secondaryPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (secondaryPasswordInput == null) {
        break missingId;
      }

      id = R.id.usernameInput;
      EditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      // Casting to LinearLayout assumes the bound view is the layout's root; a different root type
      // fails with ClassCastException instead of the missing-view message.
      return new ActivityResetPasswordBinding((LinearLayout) rootView, backToLoginButton,
          newPasswordInput, resetButton, secondaryPasswordInput, usernameInput);
    }
    // getResourceName yields a package-qualified type/entry name, so the message identifies the id
    // without a numeric lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
