/*
 * Builds the concrete binding for a_mass. A single mapBindings pass collects the top-level
 * LinearLayout and thirteen views that have ids into a fourteen-slot array, and the private
 * constructor casts each slot into the matching parent field. The layout binds no variables, so
 * the only state is a dirty flag: invalidateAll sets it and requests a rebind, executeBindings
 * clears it under the lock, and hasPendingBindings reports whether it is still set.
 */
package com.jalvezo.cloudplatform.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.jalvezo.cloudplatform.R;

public class AMassBindingImpl extends AMassBinding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slot 0 is kept for the layout root and the ids fill slots 1 to 13, so mapBindings is
        // given 14 entries.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.rl_title, 1);
        sViewsWithIds.put(R.id.tvName, 2);
        sViewsWithIds.put(R.id.button3, 3);
        sViewsWithIds.put(R.id.rf, 4);
        sViewsWithIds.put(R.id.list, 5);
        sViewsWithIds.put(R.id.lay_a, 6);
        sViewsWithIds.put(R.id.btn_mc, 7);
        sViewsWithIds.put(R.id.btn_cs, 8);
        sViewsWithIds.put(R.id.btn_wifi, 9);
        sViewsWithIds.put(R.id.btn_y, 10);
        sViewsWithIds.put(R.id.btn_zj, 11);
        sViewsWithIds.put(R.id.btn_jyw, 12);
        sViewsWithIds.put(R.id.btn_gx, 13);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout linearRoot;

    public AMassBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // If an id is added to sViewsWithIds, this count must grow with it, or mapBindings has no
        // slot for the new view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private AMassBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The cast order follows the parent's parameter order, not slot order; for example,
        // R.id.btn_gx sits in slot 13 but is the second argument, which becomes btnGx, and slot 8
        // (btn_cs) comes first as btnCs.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[8]
            , (android.widget.Button) bindings[13]
            , (android.widget.Button) bindings[12]
            , (android.widget.Button) bindings[7]
            , (android.widget.Button) bindings[9]
            , (android.widget.Button) bindings[10]
            , (android.widget.Button) bindings[11]
            , (android.widget.Button) bindings[3]
            , (android.widget.LinearLayout) bindings[6]
            , (android.support.v7.widget.RecyclerView) bindings[5]
            , (android.support.v4.widget.SwipeRefreshLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        // The top-level LinearLayout has no id entry and is reached only through slot 0.
        this.linearRoot = (android.widget.LinearLayout) bindings[0];
        this.linearRoot.setTag(null);
        // Records this binding on the root view so that a later lookup of that view finds this
        // instance.
        setRootTag(root);
        // The field initializer has set all bits; this call narrows the flag to bit 0 and requests
        // the first executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Zeroing the flag under the lock means an invalidateAll that races with this pass
            // stays set for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
