/*
 * Binds R.layout.item_mass, a row with two images and four text views. Each id gets a fixed slot
 * in the static table, mapBindings fills a seven-slot array from the inflated root, and the
 * private constructor casts slots 1 to 6 into the public fields. The binding never pushes data
 * into these views, so callers set their content directly through the fields.
 */
package com.jalvezo.cloudplatform.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;

/**
 * Holds typed references to the views with ids in R.layout.item_mass. No variables are declared, so
 * no view is filled from data.
 */
public class ItemMassBinding extends ViewDataBinding {
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    // Slot numbers must match the indices read in the private constructor. Changing one without
    // the other hands a field the wrong view.
    sViewsWithIds.put(R.id.imgIcon, 1);
    sViewsWithIds.put(R.id.imgNet, 2);
    sViewsWithIds.put(R.id.tvInfo, 3);
    sViewsWithIds.put(R.id.tvMode, 4);
    sViewsWithIds.put(R.id.tvName, 5);
    sViewsWithIds.put(R.id.tvVer, 6);
  }

  @NonNull
  public final ImageView imgIcon;

  @NonNull
  public final ImageView imgNet;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvMode;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvVer;

  public ItemMassBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 7 slots: the root plus the six ids.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
  }

  private ItemMassBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0);
    this.imgIcon = (ImageView) bindings[1];
    this.imgNet = (ImageView) bindings[2];
    this.tvInfo = (TextView) bindings[3];
    this.tvMode = (TextView) bindings[4];
    this.tvName = (TextView) bindings[5];
    this.tvVer = (TextView) bindings[6];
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
    // Returns true for any id, so a caller cannot tell an unknown variable from an accepted one.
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
