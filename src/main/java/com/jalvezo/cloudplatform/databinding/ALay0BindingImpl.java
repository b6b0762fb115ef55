/*
 * Builds the concrete binding for a_lay0. mapBindings gathers the root and seven views that have
 * ids into an array, and the private constructor casts them into the parent's fields and tags the
 * root with this binding. No variables or observed fields exist, so a single dirty bit tracks
 * requested rebinds: invalidateAll sets it, executeBindings clears it, and hasPendingBindings
 * tests it.
 */
package com.jalvezo.cloudplatform.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.jalvezo.cloudplatform.R;

public class ALay0BindingImpl extends ALay0Binding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slots 1 to 7 are assigned here and slot 0 is the root, so the array size passed to
        // mapBindings is 8.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.rl_netinfo, 1);
        sViewsWithIds.put(R.id.imageView14, 2);
        sViewsWithIds.put(R.id.main_title, 3);
        sViewsWithIds.put(R.id.main_add, 4);
        sViewsWithIds.put(R.id.h_list, 5);
        sViewsWithIds.put(R.id.srl0, 6);
        sViewsWithIds.put(R.id.list_me, 7);
    }

    public ALay0BindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ALay0BindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The arguments follow the parent's parameter order, not slot order; for example, slot 5
        // (h_list) comes first as hList.
        super(bindingComponent, root, 0
            , (com.jalvezo.cloudplatform.ui.HorizontalListView) bindings[5]
            , (android.widget.ImageView) bindings[2]
            , (com.jalvezo.cloudplatform.ui.LineGridView) bindings[7]
            , (android.widget.Button) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.support.v4.widget.SwipeRefreshLayout) bindings[6]
            );
        // bindings[0] is both the layout root and the root field, so the tag that is cleared
        // belongs to the top-level view.
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The field initializer leaves all bits set; this call narrows the flag to bit 0
                // and requests a rebind.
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
            // Copying and zeroing the flag under the lock makes hasPendingBindings report false
            // once this pass has run.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
