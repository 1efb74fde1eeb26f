/*
 * Gathers the views of the info_card layout into typed fields: an info card, a status card with a
 * detail section, two status images, two linear rows, and status and title texts. inflate builds
 * the tree and passes it to bind, which finds each child by ID and throws if any is missing, so
 * all fields are non-null once the object is built. Unlike the other children, the status card is
 * not searched for, because it is the root view itself.
 */
package com.example.zebrapoc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.example.zebrapoc.R;

public final class InfoCardBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clInfoCard;

  /**
   * Same object as rootView: bind assigns the root here rather than looking it up, so clStatusCard
   * and getRoot return the same view.
   */
  @NonNull
  public final ConstraintLayout clStatusCard;

  @NonNull
  public final ConstraintLayout clStatusDetail;

  @NonNull
  public final ImageView imgStatus;

  @NonNull
  public final ImageView imgStatusDesc;

  @NonNull
  public final LinearLayout llDetailInformation;

  @NonNull
  public final LinearLayout llStatus;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private; only bind creates instances, after all lookups have succeeded.
   */
  private InfoCardBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout clInfoCard,
      @NonNull ConstraintLayout clStatusCard, @NonNull ConstraintLayout clStatusDetail,
      @NonNull ImageView imgStatus, @NonNull ImageView imgStatusDesc,
      @NonNull LinearLayout llDetailInformation, @NonNull LinearLayout llStatus,
      @NonNull TextView tvStatus, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.clInfoCard = clInfoCard;
    this.clStatusCard = clStatusCard;
    this.clStatusDetail = clStatusDetail;
    this.imgStatus = imgStatus;
    this.imgStatusDesc = imgStatusDesc;
    this.llDetailInformation = llDetailInformation;
    this.llStatus = llStatus;
    this.tvStatus = tvStatus;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoCardBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfoCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false. If attachToParent is true the view is added afterwards,
    // which requires parent to be non-null.
    View root = inflater.inflate(R.layout.info_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfoCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so a break leaves it holding the ID of the first view not
    // found; the views after it are not searched.
    missingId: {
      id = R.id.clInfoCard;
      ConstraintLayout clInfoCard = rootView.findViewById(id);
      if (clInfoCard == null) {
        break missingId;
      }

      // The root is cast, not looked up, so id is not updated here. A root that is not a
      // ConstraintLayout fails with a ClassCastException before clStatusDetail is searched.
      ConstraintLayout clStatusCard = (ConstraintLayout) rootView;

      id = R.id.clStatusDetail;
      ConstraintLayout clStatusDetail = rootView.findViewById(id);
      if (clStatusDetail == null) {
        break missingId;
      }

      id = R.id.imgStatus;
      ImageView imgStatus = rootView.findViewById(id);
      if (imgStatus == null) {
        break missingId;
      }

      id = R.id.imgStatusDesc;
      ImageView imgStatusDesc = rootView.findViewById(id);
      if (imgStatusDesc == null) {
        break missingId;
      }

      id = R.id.llDetailInformation;
      LinearLayout llDetailInformation = rootView.findViewById(id);
      if (llDetailInformation == null) {
        break missingId;
      }

      id = R.id.llStatus;
      LinearLayout llStatus = rootView.findViewById(id);
      if (llStatus == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = rootView.findViewById(id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      return new InfoCardBinding((ConstraintLayout) rootView, clInfoCard, clStatusCard,
          clStatusDetail, imgStatus, imgStatusDesc, llDetailInformation, llStatus, tvStatus,
          tvTitle);
    }
    // getResourceName maps the ID back to its resource name, for example that of tvTitle, so the
    // exception message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
