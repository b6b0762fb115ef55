/*
 * Binds R.layout.d_linkagecontentlist the same way as the other binding classes here. Four ids map
 * to slots 1 to 4, the inflated views are cast into final fields, and no data is ever bound, so
 * the rebinding methods do nothing.
 */
package com.jalvezo.cloudplatform.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;

/**
 * Holds typed references to the views with ids in R.layout.d_linkagecontentlist. No variables are declared, so
 * no view is filled from data.
 */
public class DLinkagecontentlistBinding extends ViewDataBinding {
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.btnGo, 1);
    sViewsWithIds.put(R.id.list, 2);
    sViewsWithIds.put(R.id.scr, 3);
    sViewsWithIds.put(R.id.tvTitle, 4);
  }

  @NonNull
  public final Button btnGo;

  @NonNull
  public final TextView list;

  @NonNull
  public final ScrollView scr;

  @NonNull
  public final TextView tvTitle;

  public DLinkagecontentlistBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 5 slots: index 0 for the root, which this class keeps no field for, and four for the ids.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
  }

  private DLinkagecontentlistBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0);
    this.btnGo = (Button) bindings[1];
    // The view with id list is held as a TextView. The layout must declare that id on a TextView
    // or a subclass, or this cast fails when the binding is built.
    this.list = (TextView) bindings[2];
    this.scr = (ScrollView) bindings[3];
    this.tvTitle = (TextView) bindings[4];
    setRootTag(root);
  }

  @Override
  public void invalidateAll() {
  }

  @Override
  public boolean hasPendingBindings() {
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
  }
}
