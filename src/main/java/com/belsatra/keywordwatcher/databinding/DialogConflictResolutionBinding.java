/*
 * Binds the conflict resolution dialog layout, rooted at a LinearLayout, to typed references for
 * its title, its instruction text, a LinearLayout container and four action controls. The inflate
 * overloads create the view tree and hand its root to bind. bind resolves the seven children by id
 * and returns a binding only when every one exists; otherwise it throws naming the missing id.
 */
package com.belsatra.keywordwatcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belsatra.keywordwatcher.R;

public final class DialogConflictResolutionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as a TextView, unlike the three Button fields, so callers get only TextView members. The
   * layout element under this id must be a TextView or a subclass of it, or the assignment in bind
   * throws ClassCastException.
   */
  @NonNull
  public final TextView btnAbort;

  @NonNull
  public final Button btnAllLocal;

  @NonNull
  public final Button btnAllRemote;

  @NonNull
  public final Button btnFinish;

  @NonNull
  public final TextView conflictInstruction;

  /**
   * Exposed as a LinearLayout container; the binding itself adds nothing to it and leaves its
   * children to the caller.
   */
  @NonNull
  public final LinearLayout conflictListContainer;

  @NonNull
  public final TextView conflictTitle;

  private DialogConflictResolutionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnAbort, @NonNull Button btnAllLocal, @NonNull Button btnAllRemote,
      @NonNull Button btnFinish, @NonNull TextView conflictInstruction,
      @NonNull LinearLayout conflictListContainer, @NonNull TextView conflictTitle) {
    this.rootView = rootView;
    this.btnAbort = btnAbort;
    this.btnAllLocal = btnAllLocal;
    this.btnAllRemote = btnAllRemote;
    this.btnFinish = btnFinish;
    this.conflictInstruction = conflictInstruction;
    this.conflictListContainer = conflictListContainer;
    this.conflictTitle = conflictTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogConflictResolutionBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with a null parent and no attach, so the root takes no layout
    // parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogConflictResolutionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the dialog's own root, so bind sees the
    // LinearLayout rather than the parent. addView then attaches the root when asked, and that
    // step needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_conflict_resolution, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogConflictResolutionBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // Children are checked in declaration order; if btnAbort and conflictTitle were both absent,
    // the error would name btnAbort, the first one checked.
    missingId: {
      id = R.id.btnAbort;
      TextView btnAbort = ViewBindings.findChildViewById(rootView, id);
      if (btnAbort == null) {
        break missingId;
      }

      id = R.id.btnAllLocal;
      Button btnAllLocal = ViewBindings.findChildViewById(rootView, id);
      if (btnAllLocal == null) {
        break missingId;
      }

      id = R.id.btnAllRemote;
      Button btnAllRemote = ViewBindings.findChildViewById(rootView, id);
      if (btnAllRemote == null) {
        break missingId;
      }

      id = R.id.btnFinish;
      Button btnFinish = ViewBindings.findChildViewById(rootView, id);
      if (btnFinish == null) {
        break missingId;
      }

      id = R.id.conflictInstruction;
      TextView conflictInstruction = ViewBindings.findChildViewById(rootView, id);
      if (conflictInstruction == null) {
        break missingId;
      }

      id = R.id.conflictListContainer;
      LinearLayout conflictListContainer = ViewBindings.findChildViewById(rootView, id);
      if (conflictListContainer == null) {
        break missingId;
      }

      id = R.id.conflictTitle;
      TextView conflictTitle = ViewBindings.findChildViewById(rootView, id);
      if (conflictTitle == null) {
        break missingId;
      }

      return new DialogConflictResolutionBinding((LinearLayout) rootView, btnAbort, btnAllLocal,
          btnAllRemote, btnFinish, conflictInstruction, conflictListContainer, conflictTitle);
    }
    // Reached only by a break, with id set to the missing child; getResourceName renders it as
    // package:type/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
