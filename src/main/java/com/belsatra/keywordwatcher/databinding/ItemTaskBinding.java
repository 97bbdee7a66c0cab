/*
 * Holds typed references to the card view and the ten child views of one inflated layout, so
 * callers can read and update them without repeated id lookups. Both inflate methods end by
 * passing the new root to bind, and bind can also be called directly on a view that is already
 * inflated. bind finds each child by id and builds the holder only when all ten are present,
 * otherwise it throws. getRoot hands back the card for placement on screen.
 */
package com.belsatra.keywordwatcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belsatra.keywordwatcher.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ItemTaskBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton checkNowButton;

  @NonNull
  public final MaterialButton deleteButton;

  @NonNull
  public final MaterialButton editButton;

  @NonNull
  public final Switch enabledSwitch;

  @NonNull
  public final TextView intervalText;

  @NonNull
  public final TextView keywordsText;

  @NonNull
  public final TextView lastCheckedText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView taskNameText;

  @NonNull
  public final TextView urlText;

  private ItemTaskBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton checkNowButton,
      @NonNull MaterialButton deleteButton, @NonNull MaterialButton editButton,
      @NonNull Switch enabledSwitch, @NonNull TextView intervalText,
      @NonNull TextView keywordsText, @NonNull TextView lastCheckedText,
      @NonNull TextView statusText, @NonNull TextView taskNameText, @NonNull TextView urlText) {
    this.rootView = rootView;
    this.checkNowButton = checkNowButton;
    this.deleteButton = deleteButton;
    this.editButton = editButton;
    this.enabledSwitch = enabledSwitch;
    this.intervalText = intervalText;
    this.keywordsText = keywordsText;
    this.lastCheckedText = lastCheckedText;
    this.statusText = statusText;
    this.taskNameText = taskNameText;
    this.urlText = urlText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTaskBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no layout params are derived from a parent and the view stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false and attaches by hand afterwards. When asked to attach, the inflater
    // returns the parent, and bind must receive the inflated root.
    View root = inflater.inflate(R.layout.item_task, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTaskBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any failed lookup jump straight to the error path while id still
    // holds the failing id, with no flag or nested ifs. Lookups run in a fixed order, so only the
    // first missing view is reported.
    missingId: {
      id = R.id.checkNowButton;
      // A null result means no view with this id exists under rootView.
      MaterialButton checkNowButton = ViewBindings.findChildViewById(rootView, id);
      if (checkNowButton == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      MaterialButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.editButton;
      MaterialButton editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.enabledSwitch;
      Switch enabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (enabledSwitch == null) {
        break missingId;
      }

      id = R.id.intervalText;
      TextView intervalText = ViewBindings.findChildViewById(rootView, id);
      if (intervalText == null) {
        break missingId;
      }

      id = R.id.keywordsText;
      TextView keywordsText = ViewBindings.findChildViewById(rootView, id);
      if (keywordsText == null) {
        break missingId;
      }

      id = R.id.lastCheckedText;
      TextView lastCheckedText = ViewBindings.findChildViewById(rootView, id);
      if (lastCheckedText == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.taskNameText;
      TextView taskNameText = ViewBindings.findChildViewById(rootView, id);
      if (taskNameText == null) {
        break missingId;
      }

      id = R.id.urlText;
      TextView urlText = ViewBindings.findChildViewById(rootView, id);
      if (urlText == null) {
        break missingId;
      }

      // The cast expects the root to be a MaterialCardView. Any other root type fails here with
      // ClassCastException rather than the missing-view error.
      return new ItemTaskBinding((MaterialCardView) rootView, checkNowButton, deleteButton,
          editButton, enabledSwitch, intervalText, keywordsText, lastCheckedText, statusText,
          taskNameText, urlText);
    }
    // Turns the numeric id into its resource name, such as
    // com.belsatra.keywordwatcher:id/statusText, so the message names the view that is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
