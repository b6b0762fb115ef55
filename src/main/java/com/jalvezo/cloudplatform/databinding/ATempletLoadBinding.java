/*
 * Gives typed, non-null access to the eight views of the a_templet_load layout, including a
 * spinner, a list and two buttons. Every inflate overload ends in DataBindingUtil.inflate with
 * R.layout.a_templet_load, and the default component is filled in when none is passed. The bind
 * overloads wrap a view that is already inflated from that layout. The protected constructor
 * stores each resolved view once in its final field.
 */
package com.jalvezo.cloudplatform.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;

public abstract class ATempletLoadBinding extends ViewDataBinding {
  @NonNull
  public final Button btnDel;

  @NonNull
  public final Button btnSet;

  @NonNull
  public final ImageView imageView14;

  @NonNull
  public final RecyclerView list;

  /**
   * Unlike the Button of the same name in a_lay0, mainAdd is an ImageView in this layout, so it
   * must not be cast or handled as a Button.
   */
  @NonNull
  public final ImageView mainAdd;

  @NonNull
  public final TextView mainTitle;

  @NonNull
  public final RelativeLayout rlNetinfo;

  @NonNull
  public final Spinner sp;

  /**
   * The views are passed in alphabetical field order, which a subclass must follow when it casts
   * its resolved views.
   */
  protected ATempletLoadBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, Button btnDel, Button btnSet, ImageView imageView14, RecyclerView list,
      ImageView mainAdd, TextView mainTitle, RelativeLayout rlNetinfo, Spinner sp) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnDel = btnDel;
    this.btnSet = btnSet;
    this.imageView14 = imageView14;
    this.list = list;
    this.mainAdd = mainAdd;
    this.mainTitle = mainTitle;
    this.rlNetinfo = rlNetinfo;
    this.sp = sp;
  }

  @NonNull
  public static ATempletLoadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Delegates with the process-wide default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ATempletLoadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
    // attachToRoot decides whether the inflated tree is added to the parent or only uses its
    // layout params.
    return (ATempletLoadBinding)DataBindingUtil.<ATempletLoadBinding>inflate(inflater, R.layout.a_templet_load, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static ATempletLoadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ATempletLoadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent bindingComponent) {
    // With a null parent the tree is returned detached and has no parent layout params.
    return (ATempletLoadBinding)DataBindingUtil.<ATempletLoadBinding>inflate(inflater, R.layout.a_templet_load, null, false, bindingComponent);
  }

  public static ATempletLoadBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static ATempletLoadBinding bind(@NonNull View view,
      @Nullable DataBindingComponent bindingComponent) {
    // The layout id passed here chooses the concrete binding, so the view must come from
    // a_templet_load.
    return (ATempletLoadBinding)bind(bindingComponent, view, R.layout.a_templet_load);
  }
}
