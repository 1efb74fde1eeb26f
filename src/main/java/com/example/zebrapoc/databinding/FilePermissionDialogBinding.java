/*
 * Wraps the views of the file_permission_dialog layout in one object, so callers reach its
 * buttons, images, rows and texts through typed fields instead of repeated lookups. A caller gets
 * an instance from inflate, which builds the view tree and hands it to bind, or calls bind
 * directly on a tree it already has. bind finds every child by ID before the constructor runs, so
 * each field is set once and is never null afterwards.
 */
package com.example.zebrapoc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.zebrapoc.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

public final class FilePermissionDialogBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot. bind casts the view it is given to ScrollView,
   * so any other root type fails there with a ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnAccept;

  @NonNull
  public final MaterialButton btnDecline;

  @NonNull
  public final ImageView imgLocation;

  @NonNull
  public final ImageView imgPcap;

  @NonNull
  public final LinearLayout llLocation;

  @NonNull
  public final LinearLayout llPcap;

  @NonNull
  public final MaterialTextView tvDisclosure;

  @NonNull
  public final MaterialTextView tvPermissionsDialogText;

  @NonNull
  public final MaterialTextView tvPermissionsDialogTitle;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded.
   */
  private FilePermissionDialogBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnAccept,
      @NonNull MaterialButton btnDecline, @NonNull ImageView imgLocation,
      @NonNull ImageView imgPcap, @NonNull LinearLayout llLocation, @NonNull LinearLayout llPcap,
      @NonNull MaterialTextView tvDisclosure, @NonNull MaterialTextView tvPermissionsDialogText,
      @NonNull MaterialTextView tvPermissionsDialogTitle) {
    this.rootView = rootView;
    this.btnAccept = btnAccept;
    this.btnDecline = btnDecline;
    this.imgLocation = imgLocation;
    this.imgPcap = imgPcap;
    this.llLocation = llLocation;
    this.llPcap = llPcap;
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
  public static FilePermissionDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent, so the returned root is detached and gets no layout parameters from
    // a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FilePermissionDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false and adds the view itself below; a parent, when
    // given, still supplies layout parameters for the root. When attachToParent is true the parent
    // must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.file_permission_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FilePermissionDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its ID in id before searching, so when a view is missing the break leaves
    // id holding that view's ID. Lookups run in field order and stop at the first missing one;
    // findViewById searches rootView and its descendants.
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

      id = R.id.imgLocation;
      ImageView imgLocation = rootView.findViewById(id);
      if (imgLocation == null) {
        break missingId;
      }

      id = R.id.imgPcap;
      ImageView imgPcap = rootView.findViewById(id);
      if (imgPcap == null) {
        break missingId;
      }

      id = R.id.llLocation;
      LinearLayout llLocation = rootView.findViewById(id);
      if (llLocation == null) {
        break missingId;
      }

      id = R.id.llPcap;
      LinearLayout llPcap = rootView.findViewById(id);
      if (llPcap == null) {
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

      return new FilePermissionDialogBinding((ScrollView) rootView, btnAccept, btnDecline,
          imgLocation, imgPcap, llLocation, llPcap, tvDisclosure, tvPermissionsDialogText,
          tvPermissionsDialogTitle);
    }
    // Turns the numeric ID into its resource name so the message names the missing view. For
    // example, if only the btnDecline lookup returned null, the message ends with btnDecline's
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
