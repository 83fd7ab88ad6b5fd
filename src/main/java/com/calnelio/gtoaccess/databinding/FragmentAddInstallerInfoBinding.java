/*
 * Gives typed access to the views of the fragment_add_installer_info layout, including the
 * embedded installer header binding. Every view is a final field that is filled once by the
 * constructor. The static inflate and bind methods pass the layout id to the ViewDataBinding
 * factories, which build the binding.
 */
package com.calnelio.gtoaccess.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputLayout;
import com.gtoaccess.entrematic.R;

/**
 * Subclasses supply the concrete view lookup; callers only hold this type.
 */
public abstract class FragmentAddInstallerInfoBinding extends ViewDataBinding {
  @NonNull
  public final HeaderInstallerInfoBinding header;

  @NonNull
  public final TextView lblError;

  @NonNull
  public final LinearLayout llError;

  @NonNull
  public final ScrollView svScrollView;

  @NonNull
  public final TextInputLayout tiEmail;

  @NonNull
  public final AppCompatEditText txtEmail;

  @NonNull
  public final AppCompatEditText txtInstallerName;

  @NonNull
  public final AppCompatEditText txtModel;

  @NonNull
  public final AppCompatEditText txtPhone;

  /**
   * The superclass keeps the root view and the number of observed fields.
   */
  protected FragmentAddInstallerInfoBinding(Object _bindingComponent, View _root,
      int _localFieldCount, HeaderInstallerInfoBinding header, TextView lblError,
      LinearLayout llError, ScrollView svScrollView, TextInputLayout tiEmail,
      AppCompatEditText txtEmail, AppCompatEditText txtInstallerName, AppCompatEditText txtModel,
      AppCompatEditText txtPhone) {
    super(_bindingComponent, _root, _localFieldCount);
    this.header = header;
    this.lblError = lblError;
    this.llError = llError;
    this.svScrollView = svScrollView;
    this.tiEmail = tiEmail;
    this.txtEmail = txtEmail;
    this.txtInstallerName = txtInstallerName;
    this.txtModel = txtModel;
    this.txtPhone = txtPhone;
  }

  @NonNull
  public static FragmentAddInstallerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    DataBindingUtil.getDefaultComponent();
    // Passes a null component, so the default binding component is used.
    return inflate(inflater, root, attachToRoot, null);
  }

  @NonNull
  @Deprecated
  public static FragmentAddInstallerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates the layout and builds the binding in one step; if attachToRoot is true, the view is
    // added to root.
    return ViewDataBinding.<FragmentAddInstallerInfoBinding>inflateInternal(inflater, R.layout.fragment_add_installer_info, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentAddInstallerInfoBinding inflate(@NonNull LayoutInflater inflater) {
    DataBindingUtil.getDefaultComponent();
    return inflate(inflater, null);
  }

  @NonNull
  @Deprecated
  public static FragmentAddInstallerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attachment, so the caller must add the returned root view
    // itself.
    return ViewDataBinding.<FragmentAddInstallerInfoBinding>inflateInternal(inflater, R.layout.fragment_add_installer_info, null, false, component);
  }

  public static FragmentAddInstallerInfoBinding bind(@NonNull View view) {
    DataBindingUtil.getDefaultComponent();
    return bind(view, null);
  }

  @Deprecated
  public static FragmentAddInstallerInfoBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast holds only if view is the root of fragment_add_installer_info.
    return (FragmentAddInstallerInfoBinding)bind(component, view, R.layout.fragment_add_installer_info);
  }
}
