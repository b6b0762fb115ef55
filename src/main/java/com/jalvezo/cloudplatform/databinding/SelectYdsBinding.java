/*
 * Typed binding for the select_yds layout: a button, three text views and three included
 * item_select rows, each held as an ItemSelectBinding. The constructor registers each included
 * binding as contained in this one, and the inflate and bind overloads work like those of
 * ItemSelectBinding but target R.layout.select_yds. Callers reach a row's text views through xz1,
 * xz2 or xz3 and then tvName or tvOption.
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
import android.widget.Button;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;

public abstract class SelectYdsBinding extends ViewDataBinding {
  @NonNull
  public final Button bGo;

  @NonNull
  public final TextView tvMd5;

  @NonNull
  public final TextView tvMm;

  @NonNull
  public final TextView tvZh;

  @NonNull
  public final ItemSelectBinding xz1;

  @NonNull
  public final ItemSelectBinding xz2;

  @NonNull
  public final ItemSelectBinding xz3;

  protected SelectYdsBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, Button bGo, TextView tvMd5, TextView tvMm,
      TextView tvZh, ItemSelectBinding xz1, ItemSelectBinding xz2, ItemSelectBinding xz3) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bGo = bGo;
    this.tvMd5 = tvMd5;
    this.tvMm = tvMm;
    this.tvZh = tvZh;
    this.xz1 = xz1;
    // setContainedBinding records this binding as the parent of the included row; it is done once
    // for each of the three rows here in the constructor.
    setContainedBinding(this.xz1);
    this.xz2 = xz2;
    setContainedBinding(this.xz2);
    this.xz3 = xz3;
    setContainedBinding(this.xz3);
  }

  @NonNull
  public static SelectYdsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static SelectYdsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable DataBindingComponent bindingComponent) {
    // Same flow as ItemSelectBinding.inflate but with select_yds, which inflates the three
    // item_select rows inside it as well.
    return (SelectYdsBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.select_yds, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static SelectYdsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static SelectYdsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent bindingComponent) {
    // No parent and no attach, so the caller must add the returned root view itself.
    return (SelectYdsBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.select_yds, null, false, bindingComponent);
  }

  public static SelectYdsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static SelectYdsBinding bind(@NonNull View view,
      @Nullable DataBindingComponent bindingComponent) {
    // The select_yds layout id selects which binding class the framework builds for the given view
    // before the cast.
    return (SelectYdsBinding)bind(bindingComponent, view, R.layout.select_yds);
  }
}
