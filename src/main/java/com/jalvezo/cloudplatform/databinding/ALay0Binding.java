/*
 * Gives typed, non-null access to the eight views of the a_lay0 layout, and creates or attaches
 * such a binding. Every inflate overload ends in DataBindingUtil.inflate with R.layout.a_lay0, and
 * the default component is used when none is given. The bind overloads wrap a tree that is already
 * inflated. The concrete subclass resolves the views and passes them to the protected constructor,
 * which stores each one in a final field.
 */
package com.jalvezo.cloudplatform.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.ui.HorizontalListView;
import com.jalvezo.cloudplatform.ui.LineGridView;

public abstract class ALay0Binding extends ViewDataBinding {
  @NonNull
  public final HorizontalListView hList;

  @NonNull
  public final ImageView imageView14;

  @NonNull
  public final LineGridView listMe;

  @NonNull
  public final Button mainAdd;

  @NonNull
  public final TextView mainTitle;

  @NonNull
  public final RelativeLayout rlNetinfo;

  /**
   * Here root is the top-level view of the layout itself: the concrete subclass fills it from slot
   * 0, which is the same view the superclass holds.
   */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final SwipeRefreshLayout srl0;

  protected ALay0Binding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      HorizontalListView hList, ImageView imageView14, LineGridView listMe, Button mainAdd,
      TextView mainTitle, RelativeLayout rlNetinfo, RelativeLayout root,
      SwipeRefreshLayout srl0) {
    super(_bindingComponent, _root, _localFieldCount);
    this.hList = hList;
    this.imageView14 = imageView14;
    this.listMe = listMe;
    this.mainAdd = mainAdd;
    this.mainTitle = mainTitle;
    this.rlNetinfo = rlNetinfo;
    this.root = root;
    this.srl0 = srl0;
  }

  @NonNull
  public static ALay0Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Delegates with the process-wide default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ALay0Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
    // attachToRoot controls whether the new tree is added to the parent or only takes layout
    // params from it.
    return (ALay0Binding)DataBindingUtil.<ALay0Binding>inflate(inflater, R.layout.a_lay0, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static ALay0Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ALay0Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent bindingComponent) {
    // With no parent the tree is returned detached and has no parent layout params.
    return (ALay0Binding)DataBindingUtil.<ALay0Binding>inflate(inflater, R.layout.a_lay0, null, false, bindingComponent);
  }

  public static ALay0Binding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static ALay0Binding bind(@NonNull View view,
      @Nullable DataBindingComponent bindingComponent) {
    // The view must come from a_lay0, because this layout id selects the concrete binding that is
    // built over it.
    return (ALay0Binding)bind(bindingComponent, view, R.layout.a_lay0);
  }
}
