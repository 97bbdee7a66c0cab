/*
 * Gives typed access to the activity_main layout: its LinearLayout root, three buttons, an
 * empty-state text and the task list. Both inflate overloads inflate the layout and pass the root
 * to bind. bind looks the five children up by id in field order and builds the object only when
 * every one is found; otherwise it throws NullPointerException naming the first absent id.
 */
package com.belsatra.keywordwatcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belsatra.keywordwatcher.R;
import com.google.android.material.button.MaterialButton;

/**
 * Holds views from R.layout.activity_main. All public fields are non-null once bind returns.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton addTaskButton;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final MaterialButton loginButton;

  @NonNull
  public final MaterialButton settingsButton;

  @NonNull
  public final RecyclerView taskRecyclerView;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton addTaskButton,
      @NonNull TextView emptyText, @NonNull MaterialButton loginButton,
      @NonNull MaterialButton settingsButton, @NonNull RecyclerView taskRecyclerView) {
    this.rootView = rootView;
    this.addTaskButton = addTaskButton;
    this.emptyText = emptyText;
    this.loginButton = loginButton;
    this.settingsButton = settingsButton;
    this.taskRecyclerView = taskRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false returns the layout's own root rather than the parent,
    // which is the view bind needs. The parent still supplies layout parameters, and attaching is
    // then done by hand, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // Lookups run in field order, so when several views are absent only the first one is reported,
    // starting with addTaskButton.
    missingId: {
      id = R.id.addTaskButton;
      MaterialButton addTaskButton = ViewBindings.findChildViewById(rootView, id);
      if (addTaskButton == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.loginButton;
      MaterialButton loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      MaterialButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.taskRecyclerView;
      RecyclerView taskRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (taskRecyclerView == null) {
        break missingId;
      }

      // The cast requires the bound view to be a LinearLayout; any other root type fails here with
      // ClassCastException rather than with the missing-view error.
      return new ActivityMainBinding((LinearLayout) rootView, addTaskButton, emptyText,
          loginButton, settingsButton, taskRecyclerView);
    }
    // getResourceName gives the package-qualified type/entry name, so the message names the id
    // instead of showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
