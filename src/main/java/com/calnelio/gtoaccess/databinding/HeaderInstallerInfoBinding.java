/*
 * Gives typed access to the header_installer_info layout: the back and next buttons and the title
 * text. Each view is a final field that is set once in the constructor. The static inflate and
 * bind methods resolve this layout through the ViewDataBinding factories.
 */
package com.calnelio.gtoaccess.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.gtoaccess.entrematic.R;

/**
 * Also used as the included header inside the installer info fragment binding.
 */
public abstract class HeaderInstallerInfoBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout btnBack;

  @NonNull
  public final LinearLayout btnNext;

  @NonNull
  public final TextView lblTitle;

  /**
   * The superclass keeps the root view and the number of observed fields.
   */
  protected HeaderInstallerInfoBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout btnBack, LinearLayout btnNext, TextView lblTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnBack = btnBack;
    this.btnNext = btnNext;
    this.lblTitle = lblTitle;
  }

  @NonNull
  public static HeaderInstallerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    DataBindingUtil.getDefaultComponent();
    // Passes a null component, so the default binding component is used.
    return inflate(inflater, root, attachToRoot, null);
  }

  @NonNull
  @Deprecated
  public static HeaderInstallerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // If attachToRoot is true, the inflated header is added to root.
    return ViewDataBinding.<HeaderInstallerInfoBinding>inflateInternal(inflater, R.layout.header_installer_info, root, attachToRoot, component);
  }

  @NonNull
  public static HeaderInstallerInfoBinding inflate(@NonNull LayoutInflater inflater) {
    DataBindingUtil.getDefaultComponent();
    return inflate(inflater, null);
  }

  @NonNull
  @Deprecated
  public static HeaderInstallerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the caller attaches the view itself.
    return ViewDataBinding.<HeaderInstallerInfoBinding>inflateInternal(inflater, R.layout.header_installer_info, null, false, component);
  }

  public static HeaderInstallerInfoBinding bind(@NonNull View view) {
    DataBindingUtil.getDefaultComponent();
    return bind(view, null);
  }

  @Deprecated
  public static HeaderInstallerInfoBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only if view is the root of header_installer_info.
    return (HeaderInstallerInfoBinding)bind(component, view, R.layout.header_installer_info);
  }
}
