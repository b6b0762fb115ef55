// Stand-in for the data-binding runtime of the Android build tools (not served here): the base of the generated bindings.
// Views are found by the tags the binding layouts carry: "layout/<name>_0" on a layout's root, "binding_<n>" on bound views
// without an id, and the id-to-slot table of the generated class for the others.
package android.databinding;

import android.arch.lifecycle.LifecycleOwner;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class ViewDataBinding {
    private static final Map<View, ViewDataBinding> sBindings = new WeakHashMap<>();

    protected final DataBindingComponent mBindingComponent;
    private final View mRoot;
    private ViewDataBinding mContainingBinding;
    private LifecycleOwner mLifecycleOwner;
    private boolean mPendingRebind;

    /**
     * localFieldCount is ignored and no field observers are kept, so onFieldChange is never called
     * and observable fields trigger no rebind, unlike the library.
     */
    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        mBindingComponent = bindingComponent;
        mRoot = root;
    }

    public static class IncludedLayouts {
        final String[][] layouts;
        final int[][] indexes;
        final int[][] layoutIds;

        public IncludedLayouts(int bindingCount) {
            layouts = new String[bindingCount][];
            indexes = new int[bindingCount][];
            layoutIds = new int[bindingCount][];
        }

        public void setIncludes(int index, String[] layouts, int[] indexes, int[] layoutIds) {
            this.layouts[index] = layouts;
            this.indexes[index] = indexes;
            this.layoutIds[index] = layoutIds;
        }
    }

    public View getRoot() {
        return mRoot;
    }

    static ViewDataBinding getBinding(View view) {
        synchronized (sBindings) {
            return sBindings.get(view);
        }
    }

    protected void setRootTag(View view) {
        synchronized (sBindings) {
            sBindings.put(view, this);
        }
    }

    protected static ViewDataBinding bind(DataBindingComponent bindingComponent, View view, int layoutId) {
        return DataBindingUtil.bind(bindingComponent, view, layoutId);
    }

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    public abstract boolean setVariable(int variableId, Object value);

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    protected abstract void executeBindings();

    /**
     * Only stores the owner: unlike the library, no lifecycle observer is added here, so LiveData
     * fields never trigger a rebind.
     */
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        mLifecycleOwner = lifecycleOwner;
    }

    protected void setContainedBinding(ViewDataBinding binding) {
        if (binding != null) binding.mContainingBinding = this;
    }

    /** Runs the pending bindings on the next pass of the root's thread, once however often it is asked. */
    protected void requestRebind() {
        if (mContainingBinding != null) {
            mContainingBinding.requestRebind();
            return;
        }
        // Always posts to the root view, where the library holds the rebind back while a set
        // lifecycle owner is not started.
        synchronized (this) {
            if (mPendingRebind) return;
            mPendingRebind = true;
        }
        mRoot.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ViewDataBinding.this) {
                    mPendingRebind = false;
                }
                executePendingBindings();
            }
        });
    }

    public void executePendingBindings() {
        if (mContainingBinding != null) {
            mContainingBinding.executePendingBindings();
        } else if (hasPendingBindings()) {
            executeBindings();
        }
    }

    protected static void executeBindingsOn(ViewDataBinding other) {
        if (other.hasPendingBindings()) other.executeBindings();
    }

    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
                                          IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(bindingComponent, root, bindings, includes, viewsWithIds, true);
        return bindings;
    }

    private static int tagIndex(String tag) {
        return Integer.parseInt(tag.substring(tag.lastIndexOf('_') + 1));
    }

    private static void mapBindings(DataBindingComponent bindingComponent, View view, Object[] bindings,
                                    IncludedLayouts includes, SparseIntArray viewsWithIds, boolean isRoot) {
        if (!isRoot && getBinding(view) != null) return;
        String tag = view.getTag() instanceof String ? (String) view.getTag() : null;
        int index = -1;
        if (isRoot && tag != null && tag.startsWith("layout")) {
            index = tagIndex(tag);
        } else if (tag != null && tag.startsWith("binding_")) {
            index = tagIndex(tag);
        } else if (viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && bindings[index] == null) bindings[index] = view;
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        String[] included = includes != null && index >= 0 ? includes.layouts[index] : null;
        boolean[] used = included != null ? new boolean[included.length] : null;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            String childTag = child.getTag() instanceof String ? (String) child.getTag() : null;
            // An included layout is matched here to a single child by name; the library also binds
            // included merge layouts that span several children.
            if (included != null && childTag != null && childTag.startsWith("layout/")) {
                String name = childTag.substring("layout/".length(), childTag.lastIndexOf('_'));
                boolean bound = false;
                for (int k = 0; k < included.length && !bound; k++) {
                    if (!used[k] && included[k].equals(name)) {
                        used[k] = true;
                        bound = true;
                        bindings[includes.indexes[index][k]] = bind(bindingComponent, child, includes.layoutIds[index][k]);
                    }
                }
                if (bound) continue;
            }
            mapBindings(bindingComponent, child, bindings, includes, viewsWithIds, false);
        }
    }
}
