/*
 * Concrete select_yds binding with no variables of its own; its work is coordinating the three
 * included item_select bindings. mapBindings fills nine slots, the include table puts the rows at
 * slots 2 to 4 inside the slot-1 LinearLayout, and the constructor passes them up as xz1 to xz3.
 * Invalidation, pending checks, the lifecycle owner and execution all fan out to the three
 * children. mDirtyFlags keeps one bit per child plus an invalidate-all bit, and onFieldChange maps
 * each child's local field id to its bit.
 */
package com.jalvezo.cloudplatform.databinding;

import android.arch.lifecycle.LifecycleOwner;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvezo.cloudplatform.BR;
import com.jalvezo.cloudplatform.R;

public class SelectYdsBindingImpl extends SelectYdsBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  static {
    // Nine slots: 0 the root layout, 1 the container of the includes, 2 to 4 the three item_select
    // rows, 5 to 8 the views with ids.
    sIncludes = new ViewDataBinding.IncludedLayouts(9);
    // Index 1 is the parent view of the includes; the three arrays line up by position, so the
    // first item_select goes to slot 2, the second to 3 and the third to 4.
    sIncludes.setIncludes(1, 
        new String[] {"item_select", "item_select", "item_select"},
        new int[] {2, 3, 4},
        new int[] {R.layout.item_select, R.layout.item_select, R.layout.item_select});
  }
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    // These slot numbers continue after the include slots, which is why they start at 5.
    sViewsWithIds.put(R.id.tv_zh, 5);
    sViewsWithIds.put(R.id.tv_mm, 6);
    sViewsWithIds.put(R.id.tv_md5, 7);
    sViewsWithIds.put(R.id.b_go, 8);
  }
  // views
  @NonNull
  private final android.widget.LinearLayout mboundView0;
  @NonNull
  private final android.widget.LinearLayout mboundView1;

  public SelectYdsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }
  private SelectYdsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The 3 is the local field count, one per included binding, matching the three cases in
    // onFieldChange.
    super(bindingComponent, root, 3
        , (android.widget.Button) bindings[8]
        , (android.widget.TextView) bindings[7]
        , (android.widget.TextView) bindings[6]
        , (android.widget.TextView) bindings[5]
        , (com.jalvezo.cloudplatform.databinding.ItemSelectBinding) bindings[2]
        , (com.jalvezo.cloudplatform.databinding.ItemSelectBinding) bindings[3]
        , (com.jalvezo.cloudplatform.databinding.ItemSelectBinding) bindings[4]
        );
    this.mboundView0 = (android.widget.LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.mboundView1 = (android.widget.LinearLayout) bindings[1];
    // Both layouts get their mapping tags cleared, as the root does in the item binding.
    this.mboundView1.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x8 is the invalidate-all bit; the children are invalidated separately below, so bits
        // 0x1 to 0x4 stay clear here.
        mDirtyFlags = 0x8L;
    }
    xz1.invalidateAll();
    xz2.invalidateAll();
    xz3.invalidateAll();
    // Requested last, after each child has been invalidated and has asked for its own rebind.
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    // Any child with pending work makes the whole layout pending, even when this binding's own
    // flags are zero.
    if (xz1.hasPendingBindings()) {
        return true;
    }
    if (xz2.hasPendingBindings()) {
        return true;
    }
    if (xz3.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    xz1.setLifecycleOwner(lifecycleOwner);
    xz2.setLifecycleOwner(lifecycleOwner);
    xz3.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
      // As in the item binding: there are no variables, so every id returns true and nothing is
      // stored.
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // The local field ids do not follow the field names: 0 is xz2, 1 is xz1 and 2 is xz3, matching
    // the flag mapping below.
    switch (localFieldId) {
      case 0 :
        return onChangeXz2((com.jalvezo.cloudplatform.databinding.ItemSelectBinding) object, fieldId);
      case 1 :
        return onChangeXz1((com.jalvezo.cloudplatform.databinding.ItemSelectBinding) object, fieldId);
      case 2 :
        return onChangeXz3((com.jalvezo.cloudplatform.databinding.ItemSelectBinding) object, fieldId);
    }
    return false;
  }
  private boolean onChangeXz2(com.jalvezo.cloudplatform.databinding.ItemSelectBinding XzItemSelect, int fieldId) {
    // Only a change to the whole child binding (BR._all) sets its bit and returns true; any other
    // field id is ignored and returns false.
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeXz1(com.jalvezo.cloudplatform.databinding.ItemSelectBinding XzItemSelect, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeXz3(com.jalvezo.cloudplatform.databinding.ItemSelectBinding XzItemSelect, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x4L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
        // Copying and zeroing under the lock means a change that arrives during execution sets
        // fresh bits for the next pass and is not lost.
        dirtyFlags = mDirtyFlags;
        mDirtyFlags = 0;
    }
    // The copied flags are not read; each child is passed to executeBindingsOn on every pass, in
    // the order xz1, xz2, xz3.
    executeBindingsOn(xz1);
    executeBindingsOn(xz2);
    executeBindingsOn(xz3);
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): Xz2
      flag 1 (0x2L): Xz1
      flag 2 (0x4L): Xz3
      flag 3 (0x8L): null
    flag mapping end*/
}
