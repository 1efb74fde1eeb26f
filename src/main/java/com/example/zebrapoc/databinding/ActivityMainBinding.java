/*
 * Wraps the views of the activity_main layout in one object whose fields are looked up once, so
 * callers reach each button, text view and card without repeated findViewById calls. Both inflate
 * overloads inflate the layout and hand its root to bind. bind finds every required view, wraps
 * each of the seven info cards in its own InfoCardBinding, and passes them all to the private
 * constructor. A missing view stops bind with a NullPointerException naming that view, so any
 * instance that exists has every field set.
 */
package com.example.zebrapoc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.example.zebrapoc.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; bind casts the passed view to
   * ConstraintLayout, so a root of another type fails there with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Like the other InfoCardBinding fields, this holds a binding built over the card's included
   * view rather than the view itself, so callers go through that binding to reach the card.
   */
  @NonNull
  public final InfoCardBinding apiCard;

  @NonNull
  public final MaterialButton btnEnablePermissions;

  @NonNull
  public final MaterialButton btnLinkToDashboard;

  @NonNull
  public final FloatingActionButton btnRefresh;

  @NonNull
  public final InfoCardBinding cellCard;

  @NonNull
  public final InfoCardBinding dashboardAccessCard;

  @NonNull
  public final InfoCardBinding licenseCard;

  @NonNull
  public final ProgressBar loadingProgressBar;

  @NonNull
  public final MaterialCardView mcvEnablePermissions;

  @NonNull
  public final MaterialCardView noticeCard;

  @NonNull
  public final InfoCardBinding permissionCard;

  @NonNull
  public final NestedScrollView scrollContainer;

  @NonNull
  public final TextView tvCycleSync;

  @NonNull
  public final TextView tvEnablePermissionsMessage;

  @NonNull
  public final TextView tvNoticeMessage;

  @NonNull
  public final TextView tvUxi;

  @NonNull
  public final TextView tvUxiDetail;

  @NonNull
  public final InfoCardBinding versionCard;

  @NonNull
  public final InfoCardBinding wifiCard;

  /**
   * Private, so instances come only from bind, which checks every view argument against null
   * before calling it.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull InfoCardBinding apiCard,
      @NonNull MaterialButton btnEnablePermissions, @NonNull MaterialButton btnLinkToDashboard,
      @NonNull FloatingActionButton btnRefresh, @NonNull InfoCardBinding cellCard,
      @NonNull InfoCardBinding dashboardAccessCard, @NonNull InfoCardBinding licenseCard,
      @NonNull ProgressBar loadingProgressBar, @NonNull MaterialCardView mcvEnablePermissions,
      @NonNull MaterialCardView noticeCard, @NonNull InfoCardBinding permissionCard,
      @NonNull NestedScrollView scrollContainer, @NonNull TextView tvCycleSync,
      @NonNull TextView tvEnablePermissionsMessage, @NonNull TextView tvNoticeMessage,
      @NonNull TextView tvUxi, @NonNull TextView tvUxiDetail, @NonNull InfoCardBinding versionCard,
      @NonNull InfoCardBinding wifiCard) {
    this.rootView = rootView;
    this.apiCard = apiCard;
    this.btnEnablePermissions = btnEnablePermissions;
    this.btnLinkToDashboard = btnLinkToDashboard;
    this.btnRefresh = btnRefresh;
    this.cellCard = cellCard;
    this.dashboardAccessCard = dashboardAccessCard;
    this.licenseCard = licenseCard;
    this.loadingProgressBar = loadingProgressBar;
    this.mcvEnablePermissions = mcvEnablePermissions;
    this.noticeCard = noticeCard;
    this.permissionCard = permissionCard;
    this.scrollContainer = scrollContainer;
    this.tvCycleSync = tvCycleSync;
    this.tvEnablePermissionsMessage = tvEnablePermissionsMessage;
    this.tvNoticeMessage = tvNoticeMessage;
    this.tvUxi = tvUxi;
    this.tvUxiDetail = tvUxiDetail;
    this.versionCard = versionCard;
    this.wifiCard = wifiCard;
  }

  /**
   * Satisfies ViewBinding; this is the view a caller places on screen.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout parameters from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching is wanted; the parent is passed only so the root
    // receives layout parameters suited to it, and attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // With attachToParent true the parent must be non-null, since addView is called on it
    // directly; false with a null parent is the case the one-argument inflate uses.
    if (attachToParent) {
      parent.addView(root);
    }
    // The binding is built from the same root whether or not it was attached.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out
    // of the block so its resource name can be reported.
    int id;
    // The labelled block exits normally only through the return at its end; every null check
    // breaks out of it, leaving id set to the view that was not found. The label and the String
    // declared after the block share a name, which Java allows because labels and variables live
    // in separate namespaces.
    missingId: {
      // id is assigned before every lookup so that a break always reports the view just searched
      // for; the lookup order therefore decides which view is named when several are absent.
      id = R.id.apiCard;
      View apiCard = rootView.findViewById(id);
      if (apiCard == null) {
        break missingId;
      }
      // Wrapping happens only after the null check, so InfoCardBinding.bind is never handed a null
      // view.
      InfoCardBinding binding_apiCard = InfoCardBinding.bind(apiCard);

      id = R.id.btnEnablePermissions;
      MaterialButton btnEnablePermissions = rootView.findViewById(id);
      if (btnEnablePermissions == null) {
        break missingId;
      }

      id = R.id.btnLinkToDashboard;
      MaterialButton btnLinkToDashboard = rootView.findViewById(id);
      if (btnLinkToDashboard == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      FloatingActionButton btnRefresh = rootView.findViewById(id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.cellCard;
      View cellCard = rootView.findViewById(id);
      if (cellCard == null) {
        break missingId;
      }
      InfoCardBinding binding_cellCard = InfoCardBinding.bind(cellCard);

      id = R.id.dashboardAccessCard;
      View dashboardAccessCard = rootView.findViewById(id);
      if (dashboardAccessCard == null) {
        break missingId;
      }
      InfoCardBinding binding_dashboardAccessCard = InfoCardBinding.bind(dashboardAccessCard);

      id = R.id.licenseCard;
      View licenseCard = rootView.findViewById(id);
      if (licenseCard == null) {
        break missingId;
      }
      InfoCardBinding binding_licenseCard = InfoCardBinding.bind(licenseCard);

      id = R.id.loadingProgressBar;
      ProgressBar loadingProgressBar = rootView.findViewById(id);
      if (loadingProgressBar == null) {
        break missingId;
      }

      id = R.id.mcvEnablePermissions;
      MaterialCardView mcvEnablePermissions = rootView.findViewById(id);
      if (mcvEnablePermissions == null) {
        break missingId;
      }

      id = R.id.noticeCard;
      MaterialCardView noticeCard = rootView.findViewById(id);
      if (noticeCard == null) {
        break missingId;
      }

      id = R.id.permissionCard;
      View permissionCard = rootView.findViewById(id);
      if (permissionCard == null) {
        break missingId;
      }
      InfoCardBinding binding_permissionCard = InfoCardBinding.bind(permissionCard);

      id = R.id.scrollContainer;
      NestedScrollView scrollContainer = rootView.findViewById(id);
      if (scrollContainer == null) {
        break missingId;
      }

      id = R.id.tvCycleSync;
      TextView tvCycleSync = rootView.findViewById(id);
      if (tvCycleSync == null) {
        break missingId;
      }

      id = R.id.tvEnablePermissionsMessage;
      TextView tvEnablePermissionsMessage = rootView.findViewById(id);
      if (tvEnablePermissionsMessage == null) {
        break missingId;
      }

      id = R.id.tvNoticeMessage;
      TextView tvNoticeMessage = rootView.findViewById(id);
      if (tvNoticeMessage == null) {
        break missingId;
      }

      id = R.id.tvUxi;
      TextView tvUxi = rootView.findViewById(id);
      if (tvUxi == null) {
        break missingId;
      }

      id = R.id.tvUxiDetail;
      TextView tvUxiDetail = rootView.findViewById(id);
      if (tvUxiDetail == null) {
        break missingId;
      }

      id = R.id.versionCard;
      View versionCard = rootView.findViewById(id);
      if (versionCard == null) {
        break missingId;
      }
      InfoCardBinding binding_versionCard = InfoCardBinding.bind(versionCard);

      id = R.id.wifiCard;
      View wifiCard = rootView.findViewById(id);
      if (wifiCard == null) {
        break missingId;
      }
      InfoCardBinding binding_wifiCard = InfoCardBinding.bind(wifiCard);

      // Reached only when all nineteen lookups succeeded; the root itself is cast, not looked up.
      return new ActivityMainBinding((ConstraintLayout) rootView, binding_apiCard,
          btnEnablePermissions, btnLinkToDashboard, btnRefresh, binding_cellCard,
          binding_dashboardAccessCard, binding_licenseCard, loadingProgressBar,
          mcvEnablePermissions, noticeCard, binding_permissionCard, scrollContainer, tvCycleSync,
          tvEnablePermissionsMessage, tvNoticeMessage, tvUxi, tvUxiDetail, binding_versionCard,
          binding_wifiCard);
    }
    // For example, if the layout had apiCard and both MaterialButtons but no btnRefresh, the break
    // leaves id equal to R.id.btnRefresh and getResourceName yields its full name in the form
    // package:id/btnRefresh.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null lets callers keep treating every field as non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
