/*
 * Gives typed, non-null access to the views of the a_equipment layout, and creates or attaches
 * such a binding. Every inflate overload ends in DataBindingUtil.inflate with
 * R.layout.a_equipment, and the default binding component is filled in when the caller passes
 * none. The bind overloads wrap a view that was already inflated from that layout. A concrete
 * subclass finds each view and passes it to the protected constructor, which stores it in the
 * matching public final field, so the fields are fixed once the binding exists.
 */
package com.jalvezo.cloudplatform.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.ui.HorizontalListView;
import com.jalvezo.cloudplatform.ui.LineGridView;

public abstract class AEquipmentBinding extends ViewDataBinding {
  @NonNull
  public final FloatingActionButton actionButton;

  @NonNull
  public final FloatingActionButton actionMic;

  @NonNull
  public final HorizontalListView hList;

  @NonNull
  public final LineGridView listMe;

  @NonNull
  public final Button mainAdd;

  @NonNull
  public final RelativeLayout rlTitle;

  /**
   * This field is named after its view id and holds a RelativeLayout inside the layout, not the
   * top-level view; the concrete subclass takes the top-level LinearLayout from slot 0 and this
   * view from slot 1.
   */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final SwipeRefreshLayout srl0;

  @NonNull
  public final TextView tvTitle;

  /**
   * _localFieldCount is the number of observable fields the binding watches; the concrete subclass
   * passes 0.
   */
  protected AEquipmentBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, FloatingActionButton actionButton, FloatingActionButton actionMic,
      HorizontalListView hList, LineGridView listMe, Button mainAdd, RelativeLayout rlTitle,
      RelativeLayout root, SwipeRefreshLayout srl0, TextView tvTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionButton = actionButton;
    this.actionMic = actionMic;
    this.hList = hList;
    this.listMe = listMe;
    this.mainAdd = mainAdd;
    this.rlTitle = rlTitle;
    this.root = root;
    this.srl0 = srl0;
    this.tvTitle = tvTitle;
  }

  @NonNull
  public static AEquipmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Delegates with the process-wide default component, so a caller that never sets one gets the
    // same result as passing it explicitly.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static AEquipmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
    // With attachToRoot false the parent only supplies layout params; with true the inflated tree
    // is also added to the parent.
    return (AEquipmentBinding)DataBindingUtil.<AEquipmentBinding>inflate(inflater, R.layout.a_equipment, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static AEquipmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static AEquipmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent bindingComponent) {
    // The parent is null and attachToRoot is false, so the returned tree is detached and gets no
    // parent layout params until the caller adds it somewhere.
    return (AEquipmentBinding)DataBindingUtil.<AEquipmentBinding>inflate(inflater, R.layout.a_equipment, null, false, bindingComponent);
  }

  public static AEquipmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static AEquipmentBinding bind(@NonNull View view,
      @Nullable DataBindingComponent bindingComponent) {
    // The layout id passed here decides which concrete binding is built, so the view must be the
    // root of a tree inflated from a_equipment.
    return (AEquipmentBinding)bind(bindingComponent, view, R.layout.a_equipment);
  }
}
