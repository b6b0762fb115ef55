/*
 * Binds R.layout.a_templet_load. A static table gives each view id a slot in the array that
 * mapBindings fills from the inflated tree, and the private constructor casts those slots to their
 * view types and hands them to ATempletLoadBinding. No variables or observable fields are bound,
 * so mDirtyFlags is the only state. The constructor's invalidateAll sets it and asks for a rebind,
 * and executeBindings just clears it without touching any view.
 */
package com.jalvezo.cloudplatform.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.jalvezo.cloudplatform.R;

public class ATempletLoadBindingImpl extends ATempletLoadBinding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The value is the slot in the bindings array. Slot 0 holds the root, so the ids take
        // slots 1 to 8.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.rl_netinfo, 1);
        sViewsWithIds.put(R.id.imageView14, 2);
        sViewsWithIds.put(R.id.main_title, 3);
        sViewsWithIds.put(R.id.main_add, 4);
        sViewsWithIds.put(R.id.sp, 5);
        sViewsWithIds.put(R.id.list, 6);
        sViewsWithIds.put(R.id.btnDel, 7);
        sViewsWithIds.put(R.id.btnSet, 8);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ATempletLoadBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 9 is the array size: the root plus the eight ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private ATempletLoadBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[7]
            , (android.widget.Button) bindings[8]
            , (android.widget.ImageView) bindings[2]
            , (android.support.v7.widget.RecyclerView) bindings[6]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.Spinner) bindings[5]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the layout tag that was checked when this binding was chosen. setRootTag then
        // ties this binding to the root view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // hasPendingBindings reports true from here until executeBindings resets the flags
                // to 0.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
