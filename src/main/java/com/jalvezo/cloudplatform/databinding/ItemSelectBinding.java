/*
 * Typed view binding for the item_select layout, exposing its two text views as final fields set
 * once in the constructor. Every inflate and bind entry point passes R.layout.item_select to
 * DataBindingUtil or ViewDataBinding.bind and casts the result to this type, so the caller gets
 * the concrete subclass made for that layout. Overloads without a DataBindingComponent fill in
 * DataBindingUtil.getDefaultComponent().
 */
package com.jalvezo.cloudplatform.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;

public abstract class ItemSelectBinding extends ViewDataBinding {
  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvOption;

  protected ItemSelectBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, TextView tvName, TextView tvOption) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tvName = tvName;
    this.tvOption = tvOption;
  }

  @NonNull
  public static ItemSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ItemSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable DataBindingComponent bindingComponent) {
    // As with LayoutInflater, root can still supply layout params to the inflated view when
    // attachToRoot is false.
    return (ItemSelectBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.item_select, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static ItemSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ItemSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent bindingComponent) {
    // Inflates with no parent and without attaching, so the root view gets no parent layout params
    // and the caller must add it to a view tree.
    return (ItemSelectBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.item_select, null, false, bindingComponent);
  }

  public static ItemSelectBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static ItemSelectBinding bind(@NonNull View view,
      @Nullable DataBindingComponent bindingComponent) {
    // Binds an already inflated view; the layout id tells the binding framework which binding
    // class to build for it before the cast.
    return (ItemSelectBinding)bind(bindingComponent, view, R.layout.item_select);
  }
}
