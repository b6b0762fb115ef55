/*
 * Builds the concrete binding for a_equipment. A single mapBindings pass over the inflated tree
 * collects the root and nine views that have ids into an array, and the private constructor casts
 * them into the parent's typed fields and tags the root with this binding. The layout declares no
 * variables and no observed fields, so the dirty flag only records whether a rebind was requested.
 * invalidateAll sets the flag, executeBindings clears it, and hasPendingBindings reports whether
 * it is still set.
 */
package com.jalvezo.cloudplatform.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.jalvezo.cloudplatform.R;

public class AEquipmentBindingImpl extends AEquipmentBinding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Maps each view id to its slot in the bindings array; slot 0 is kept for the layout root.
        // For example, R.id.action_button goes to slot 8, which the constructor casts into
        // actionButton.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.root, 1);
        sViewsWithIds.put(R.id.rl_title, 2);
        sViewsWithIds.put(R.id.tv_title, 3);
        sViewsWithIds.put(R.id.main_add, 4);
        sViewsWithIds.put(R.id.h_list, 5);
        sViewsWithIds.put(R.id.srl0, 6);
        sViewsWithIds.put(R.id.list_me, 7);
        sViewsWithIds.put(R.id.action_button, 8);
        sViewsWithIds.put(R.id.action_mic, 9);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout linearRoot;

    public AEquipmentBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 10 passed to mapBindings must stay one more than the highest slot in sViewsWithIds,
        // or the last view has no place in the array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private AEquipmentBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.support.design.widget.FloatingActionButton) bindings[8]
            , (android.support.design.widget.FloatingActionButton) bindings[9]
            , (com.jalvezo.cloudplatform.ui.HorizontalListView) bindings[5]
            , (com.jalvezo.cloudplatform.ui.LineGridView) bindings[7]
            , (android.widget.Button) bindings[4]
            , (android.widget.RelativeLayout) bindings[2]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.support.v4.widget.SwipeRefreshLayout) bindings[6]
            , (android.widget.TextView) bindings[3]
            );
        // Slot 0 is the top-level LinearLayout, which has no id entry and is kept only in this
        // field.
        this.linearRoot = (android.widget.LinearLayout) bindings[0];
        this.linearRoot.setTag(null);
        // Clears the root's tag, then setRootTag records this binding on the root view so that a
        // later lookup of that view returns this instance.
        setRootTag(root);
        // By this point the field initializer has set mDirtyFlags to all ones; this call narrows
        // it to bit 0 and requests the first executeBindings.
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
            // The flags are copied and zeroed under the lock, so an invalidateAll from another
            // thread is either seen here or left set for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
