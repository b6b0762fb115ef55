/*
 * Binds R.layout.item_equipment_select. Its Spinner and TextView get slots 1 and 2, a three-slot
 * array is filled from the inflated root, and the slots are cast into final fields. No variables
 * exist, so nothing is ever rebound.
 */
package com.jalvezo.cloudplatform.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;

/**
 * Holds typed references to the views with ids in R.layout.item_equipment_select. No variables are declared, so
 * no view is filled from data.
 */
public class ItemEquipmentSelectBinding extends ViewDataBinding {
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.sp, 1);
    sViewsWithIds.put(R.id.tv0, 2);
  }

  @NonNull
  public final Spinner sp;

  @NonNull
  public final TextView tv0;

  public ItemEquipmentSelectBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 3 slots: the root at index 0, which is not kept, then sp and tv0.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
  }

  private ItemEquipmentSelectBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0);
    this.sp = (Spinner) bindings[1];
    this.tv0 = (TextView) bindings[2];
    setRootTag(root);
  }

  @Override
  public void invalidateAll() {
  }

  @Override
  public boolean hasPendingBindings() {
    // Always false, since no field or variable can mark this binding dirty.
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
