/*
 * Gives typed, non-null access to the thirteen views of the a_mass layout: eight buttons, a list,
 * a refresh layout, a LinearLayout, a title bar and a text view. Every inflate overload resolves
 * to DataBindingUtil.inflate with R.layout.a_mass, and the default component is used when the
 * caller supplies none. The bind overloads attach to a tree that is already inflated. A concrete
 * subclass passes the resolved views into the protected constructor, which stores each one once in
 * a final field.
 */
package com.jalvezo.cloudplatform.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;

public abstract class AMassBinding extends ViewDataBinding {
  @NonNull
  public final Button btnCs;

  @NonNull
  public final Button btnGx;

  @NonNull
  public final Button btnJyw;

  @NonNull
  public final Button btnMc;

  @NonNull
  public final Button btnWifi;

  @NonNull
  public final Button btnY;

  @NonNull
  public final Button btnZj;

  @NonNull
  public final Button button3;

  /**
   * A LinearLayout inside the layout, distinct from the top-level LinearLayout that the concrete
   * subclass keeps separately.
   */
  @NonNull
  public final LinearLayout layA;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final SwipeRefreshLayout rf;

  @NonNull
  public final RelativeLayout rlTitle;

  @NonNull
  public final TextView tvName;

  /**
   * The Button parameters come in alphabetical field order, so a subclass must match each view by
   * field name and not by its position in the layout.
   */
  protected AMassBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      Button btnCs, Button btnGx, Button btnJyw, Button btnMc, Button btnWifi, Button btnY,
      Button btnZj, Button button3, LinearLayout layA, RecyclerView list, SwipeRefreshLayout rf,
      RelativeLayout rlTitle, TextView tvName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnCs = btnCs;
    this.btnGx = btnGx;
    this.btnJyw = btnJyw;
    this.btnMc = btnMc;
    this.btnWifi = btnWifi;
    this.btnY = btnY;
    this.btnZj = btnZj;
    this.button3 = button3;
    this.layA = layA;
    this.list = list;
    this.rf = rf;
    this.rlTitle = rlTitle;
    this.tvName = tvName;
  }

  @NonNull
  public static AMassBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Delegates with the process-wide default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static AMassBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
    // With attachToRoot true the inflated tree is added to the parent; with false the parent only
    // supplies layout params.
    return (AMassBinding)DataBindingUtil.<AMassBinding>inflate(inflater, R.layout.a_mass, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static AMassBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static AMassBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent bindingComponent) {
    // Passes no parent, so the tree comes back detached.
    return (AMassBinding)DataBindingUtil.<AMassBinding>inflate(inflater, R.layout.a_mass, null, false, bindingComponent);
  }

  public static AMassBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static AMassBinding bind(@NonNull View view,
      @Nullable DataBindingComponent bindingComponent) {
    // The view must be a tree inflated from a_mass, since this layout id decides which concrete
    // binding is constructed.
    return (AMassBinding)bind(bindingComponent, view, R.layout.a_mass);
  }
}
