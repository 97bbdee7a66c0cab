/*
 * Binds the website login layout, rooted at a LinearLayout, to typed references for its domain
 * text, done button, page progress indicator, toolbar and WebView. Both inflate overloads lead
 * into bind. bind resolves each child by id and either returns a fully populated binding or throws
 * with the name of the first child it cannot find.
 */
package com.belsatra.keywordwatcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belsatra.keywordwatcher.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ActivityWebsiteLoginBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as LinearLayout; the cast in bind is what guarantees that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView domainText;

  @NonNull
  public final MaterialButton loginDoneButton;

  @NonNull
  public final LinearProgressIndicator pageProgress;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final WebView webView;

  private ActivityWebsiteLoginBinding(@NonNull LinearLayout rootView, @NonNull TextView domainText,
      @NonNull MaterialButton loginDoneButton, @NonNull LinearProgressIndicator pageProgress,
      @NonNull MaterialToolbar toolbar, @NonNull WebView webView) {
    this.rootView = rootView;
    this.domainText = domainText;
    this.loginDoneButton = loginDoneButton;
    this.pageProgress = pageProgress;
    this.toolbar = toolbar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebsiteLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to passing a null parent and false, so the root is not attached and takes no
    // layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebsiteLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, which keeps the return value as the inflated root that
    // bind needs; attaching is done afterwards by addView.
    View root = inflater.inflate(R.layout.activity_website_login, parent, false);
    // Requires a non-null parent whenever attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebsiteLoginBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // The first id not found breaks out with id still holding it; for example, a layout lacking
    // toolbar is reported as toolbar even if webView is missing too.
    missingId: {
      id = R.id.domainText;
      TextView domainText = ViewBindings.findChildViewById(rootView, id);
      if (domainText == null) {
        break missingId;
      }

      id = R.id.loginDoneButton;
      MaterialButton loginDoneButton = ViewBindings.findChildViewById(rootView, id);
      if (loginDoneButton == null) {
        break missingId;
      }

      id = R.id.pageProgress;
      LinearProgressIndicator pageProgress = ViewBindings.findChildViewById(rootView, id);
      if (pageProgress == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Reached only when all five children were found; a root that is not a LinearLayout fails
      // the cast with ClassCastException.
      return new ActivityWebsiteLoginBinding((LinearLayout) rootView, domainText, loginDoneButton,
          pageProgress, toolbar, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
