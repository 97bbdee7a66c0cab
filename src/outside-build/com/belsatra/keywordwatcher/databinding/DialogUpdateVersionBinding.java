/*
 * Binds the update version dialog layout, rooted at a LinearLayout, to typed references for its
 * two version texts, a download button, a progress bar and its progress text. The inflate
 * overloads build the tree and pass the root to bind. bind looks up all five children by id and
 * returns a binding only when none is missing; otherwise it throws with the name of the first
 * missing id.
 */
package com.belsatra.keywordwatcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belsatra.keywordwatcher.R;

public final class DialogUpdateVersionBinding implements ViewBinding {
  /**
   * Exposed by getRoot as a LinearLayout, matching the cast done in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView currentVersionText;

  @NonNull
  public final ProgressBar downloadProgressBar;

  @NonNull
  public final TextView downloadProgressText;

  /**
   * Typed as a plain Button; a layout element of another type under this id would make the
   * assignment in bind throw ClassCastException.
   */
  @NonNull
  public final Button downloadUpdateButton;

  @NonNull
  public final TextView latestVersionText;

  private DialogUpdateVersionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView currentVersionText, @NonNull ProgressBar downloadProgressBar,
      @NonNull TextView downloadProgressText, @NonNull Button downloadUpdateButton,
      @NonNull TextView latestVersionText) {
    this.rootView = rootView;
    this.currentVersionText = currentVersionText;
    this.downloadProgressBar = downloadProgressBar;
    this.downloadProgressText = downloadProgressText;
    this.downloadUpdateButton = downloadUpdateButton;
    this.latestVersionText = latestVersionText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateVersionBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate with a null parent and false, so the root is not attached and gets no
    // container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateVersionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so bind receives the dialog's own root. Attaching happens
    // through addView only when asked, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_update_version, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateVersionBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // The id is recorded before each lookup; if downloadProgressBar and latestVersionText are both
    // missing, the error reports downloadProgressBar, the earlier of the two.
    missingId: {
      id = R.id.currentVersionText;
      TextView currentVersionText = ViewBindings.findChildViewById(rootView, id);
      if (currentVersionText == null) {
        break missingId;
      }

      id = R.id.downloadProgressBar;
      ProgressBar downloadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressBar == null) {
        break missingId;
      }

      id = R.id.downloadProgressText;
      TextView downloadProgressText = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressText == null) {
        break missingId;
      }

      id = R.id.downloadUpdateButton;
      Button downloadUpdateButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadUpdateButton == null) {
        break missingId;
      }

      id = R.id.latestVersionText;
      TextView latestVersionText = ViewBindings.findChildViewById(rootView, id);
      if (latestVersionText == null) {
        break missingId;
      }

      return new DialogUpdateVersionBinding((LinearLayout) rootView, currentVersionText,
          downloadProgressBar, downloadProgressText, downloadUpdateButton, latestVersionText);
    }
    // Reachable only by a break; the numeric id becomes a readable resource name for the thrown
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
