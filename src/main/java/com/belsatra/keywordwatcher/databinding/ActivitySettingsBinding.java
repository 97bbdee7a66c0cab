/*
 * Binds the settings screen layout, whose root is a ScrollView, to typed references for twelve of
 * its child views. Callers either inflate the layout through one of the two inflate methods, both
 * of which end in bind, or pass an already inflated root to bind directly. bind looks up every
 * child by id. It either returns a binding holding all of them or throws naming the first id it
 * could not find, so a binding never carries a null view.
 */
package com.belsatra.keywordwatcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belsatra.keywordwatcher.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it typed as a ScrollView so callers
   * need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView aboutCard;

  @NonNull
  public final TextView aboutWebsiteText;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final MaterialCardView batteryCard;

  @NonNull
  public final TextView batteryStatusText;

  @NonNull
  public final TextView currentVersionText;

  @NonNull
  public final TextView latestVersionText;

  @NonNull
  public final MaterialCardView logCard;

  @NonNull
  public final MaterialCardView ringtoneCard;

  @NonNull
  public final MaterialSwitch ringtoneSwitch;

  @NonNull
  public final TextView settingsDescText;

  @NonNull
  public final MaterialCardView updateCard;

  /**
   * Private, so instances come only from bind, which passes only views it has already checked for
   * null.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull MaterialCardView aboutCard,
      @NonNull TextView aboutWebsiteText, @NonNull MaterialButton backButton,
      @NonNull MaterialCardView batteryCard, @NonNull TextView batteryStatusText,
      @NonNull TextView currentVersionText, @NonNull TextView latestVersionText,
      @NonNull MaterialCardView logCard, @NonNull MaterialCardView ringtoneCard,
      @NonNull MaterialSwitch ringtoneSwitch, @NonNull TextView settingsDescText,
      @NonNull MaterialCardView updateCard) {
    this.rootView = rootView;
    this.aboutCard = aboutCard;
    this.aboutWebsiteText = aboutWebsiteText;
    this.backButton = backButton;
    this.batteryCard = batteryCard;
    this.batteryStatusText = batteryStatusText;
    this.currentVersionText = currentVersionText;
    this.latestVersionText = latestVersionText;
    this.logCard = logCard;
    this.ringtoneCard = ringtoneCard;
    this.ringtoneSwitch = ringtoneSwitch;
    this.settingsDescText = settingsDescText;
    this.updateCard = updateCard;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is not
   * attached; the caller places the returned root itself.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated with attachToRoot false, so parent only supplies layout
   * parameters. Attaching happens afterwards through addView so that the inflated root, not the
   * parent, is what reaches bind. A true attachToParent with a null parent fails at addView with a
   * NullPointerException.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // Ids are checked in a fixed order, and if several are missing the message names the first.
    // For example, with both logCard and updateCard absent, the break happens at logCard and
    // updateCard is never searched.
    missingId: {
      id = R.id.aboutCard;
      MaterialCardView aboutCard = ViewBindings.findChildViewById(rootView, id);
      if (aboutCard == null) {
        break missingId;
      }

      id = R.id.aboutWebsiteText;
      TextView aboutWebsiteText = ViewBindings.findChildViewById(rootView, id);
      if (aboutWebsiteText == null) {
        break missingId;
      }

      id = R.id.backButton;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.batteryCard;
      MaterialCardView batteryCard = ViewBindings.findChildViewById(rootView, id);
      if (batteryCard == null) {
        break missingId;
      }

      id = R.id.batteryStatusText;
      TextView batteryStatusText = ViewBindings.findChildViewById(rootView, id);
      if (batteryStatusText == null) {
        break missingId;
      }

      id = R.id.currentVersionText;
      TextView currentVersionText = ViewBindings.findChildViewById(rootView, id);
      if (currentVersionText == null) {
        break missingId;
      }

      id = R.id.latestVersionText;
      TextView latestVersionText = ViewBindings.findChildViewById(rootView, id);
      if (latestVersionText == null) {
        break missingId;
      }

      id = R.id.logCard;
      MaterialCardView logCard = ViewBindings.findChildViewById(rootView, id);
      if (logCard == null) {
        break missingId;
      }

      id = R.id.ringtoneCard;
      MaterialCardView ringtoneCard = ViewBindings.findChildViewById(rootView, id);
      if (ringtoneCard == null) {
        break missingId;
      }

      id = R.id.ringtoneSwitch;
      MaterialSwitch ringtoneSwitch = ViewBindings.findChildViewById(rootView, id);
      if (ringtoneSwitch == null) {
        break missingId;
      }

      id = R.id.settingsDescText;
      TextView settingsDescText = ViewBindings.findChildViewById(rootView, id);
      if (settingsDescText == null) {
        break missingId;
      }

      id = R.id.updateCard;
      MaterialCardView updateCard = ViewBindings.findChildViewById(rootView, id);
      if (updateCard == null) {
        break missingId;
      }

      // The cast requires the inflated root itself to be a ScrollView; any other root type throws
      // ClassCastException here, even after every child was found.
      return new ActivitySettingsBinding((ScrollView) rootView, aboutCard, aboutWebsiteText,
          backButton, batteryCard, batteryStatusText, currentVersionText, latestVersionText,
          logCard, ringtoneCard, ringtoneSwitch, settingsDescText, updateCard);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/entry name so the error shows the view's name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
