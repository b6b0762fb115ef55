/*
 * Binds R.layout.activity_setting. The static id table gives each of the seven views a slot,
 * mapBindings fills an array of that size from the inflated root, and the private constructor
 * casts each slot to its field. Every data-binding hook does nothing, so hasPendingBindings is
 * always false and any variable set is accepted and ignored.
 */
package com.jalvezo.cloudplatform.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.jalvezo.cloudplatform.R;

/**
 * Holds typed references to the views with ids in R.layout.activity_setting. No variables are declared, so
 * no view is filled from data.
 */
public class ActivitySettingBinding extends ViewDataBinding {
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    // Slots start at 1 because slot 0 holds the root, which gets no field here.
    sViewsWithIds.put(R.id.cb1, 1);
    sViewsWithIds.put(R.id.cb2, 2);
    sViewsWithIds.put(R.id.cb3, 3);
    sViewsWithIds.put(R.id.cb_name, 4);
    sViewsWithIds.put(R.id.rb1, 5);
    sViewsWithIds.put(R.id.rb2, 6);
    sViewsWithIds.put(R.id.rb3, 7);
  }

  @NonNull
  public final CheckBox cb1;

  @NonNull
  public final CheckBox cb2;

  @NonNull
  public final CheckBox cb3;

  @NonNull
  public final CheckBox cbName;

  @NonNull
  public final RadioButton rb1;

  @NonNull
  public final RadioButton rb2;

  @NonNull
  public final RadioButton rb3;

  public ActivitySettingBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 8 slots: the root plus the seven ids. No included layouts are passed.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 8, null, sViewsWithIds));
  }

  private ActivitySettingBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0);
    // Each cast throws ClassCastException if the view with that id in the layout is not of the
    // field's type.
    this.cb1 = (CheckBox) bindings[1];
    this.cb2 = (CheckBox) bindings[2];
    this.cb3 = (CheckBox) bindings[3];
    this.cbName = (CheckBox) bindings[4];
    this.rb1 = (RadioButton) bindings[5];
    this.rb2 = (RadioButton) bindings[6];
    this.rb3 = (RadioButton) bindings[7];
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
