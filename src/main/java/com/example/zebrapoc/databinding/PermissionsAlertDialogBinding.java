/*
 * Holds typed references to the views of the permissions_alert_dialog layout: a scrolling root,
 * accept and decline buttons, and disclosure, text and title labels. inflate builds the tree and
 * calls bind, which finds every child by ID and throws, naming the first one absent, if any is
 * missing. A constructed instance therefore always has all five children set.
 */
package com.example.zebrapoc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.zebrapoc.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

public final class PermissionsAlertDialogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnAccept;

  @NonNull
  public final MaterialButton btnDecline;

  @NonNull
  public final MaterialTextView tvDisclosure;

  @NonNull
  public final MaterialTextView tvPermissionsDialogText;

  @NonNull
  public final MaterialTextView tvPermissionsDialogTitle;

  /**
   * Reached only from bind, once each of the five lookups has found its view.
   */
  private PermissionsAlertDialogBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnAccept, @NonNull MaterialButton btnDecline,
      @NonNull MaterialTextView tvDisclosure, @NonNull MaterialTextView tvPermissionsDialogText,
      @NonNull MaterialTextView tvPermissionsDialogTitle) {
    this.rootView = rootView;
    this.btnAccept = btnAccept;
    this.btnDecline = btnDecline;
    this.tvDisclosure = tvDisclosure;
    this.tvPermissionsDialogText = tvPermissionsDialogText;
    this.tvPermissionsDialogTitle = tvPermissionsDialogTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PermissionsAlertDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: no parent supplies layout parameters and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PermissionsAlertDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false here. A true attachToParent then calls addView on parent, so parent
    // must not be null in that case.
    View root = inflater.inflate(R.layout.permissions_alert_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PermissionsAlertDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in order from btnAccept to tvPermissionsDialogTitle. Each writes its ID into id
    // first, so a break carries the ID of the first missing view to the throw below.
    missingId: {
      id = R.id.btnAccept;
      MaterialButton btnAccept = rootView.findViewById(id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.btnDecline;
      MaterialButton btnDecline = rootView.findViewById(id);
      if (btnDecline == null) {
        break missingId;
      }

      id = R.id.tvDisclosure;
      MaterialTextView tvDisclosure = rootView.findViewById(id);
      if (tvDisclosure == null) {
        break missingId;
      }

      id = R.id.tvPermissionsDialogText;
      MaterialTextView tvPermissionsDialogText = rootView.findViewById(id);
      if (tvPermissionsDialogText == null) {
        break missingId;
      }

      id = R.id.tvPermissionsDialogTitle;
      MaterialTextView tvPermissionsDialogTitle = rootView.findViewById(id);
      if (tvPermissionsDialogTitle == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView; any other root type throws a
      // ClassCastException.
      return new PermissionsAlertDialogBinding((ScrollView) rootView, btnAccept, btnDecline,
          tvDisclosure, tvPermissionsDialogText, tvPermissionsDialogTitle);
    }
    // Reached only through a break. The resource name makes the NullPointerException message name
    // the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
