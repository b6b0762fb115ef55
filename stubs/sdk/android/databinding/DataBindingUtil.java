// Stand-in for the data-binding runtime of the Android build tools (not served here): inflates a layout and binds it through the app's mapper.
package android.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static DataBinderMapper sMapper;
    private static DataBindingComponent sDefaultComponent = null;

    public static DataBindingComponent getDefaultComponent() {
        return sDefaultComponent;
    }

    static synchronized DataBinderMapper mapper(View view) {
        if (sMapper == null) {
            try {
                sMapper = (DataBinderMapper) Class.forName(view.getContext().getPackageName() + ".databinding.DataBinderMapperImpl").newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no data-binding mapper", e);
            }
        }
        return sMapper;
    }

    @SuppressWarnings("unchecked")
    static <T extends ViewDataBinding> T bind(DataBindingComponent bindingComponent, View root, int layoutId) {
        return (T) mapper(root).getDataBinder(bindingComponent, root, layoutId);
    }

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Binds only the last child of the content view, where the library also binds several
        // added roots from a merge layout.
        return bind(sDefaultComponent, content.getChildAt(content.getChildCount() - 1), layoutId);
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        return inflate(inflater, layoutId, parent, attachToParent, sDefaultComponent);
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent, DataBindingComponent bindingComponent) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent) {
            view = parent.getChildAt(parent.getChildCount() - 1);
        }
        return bind(bindingComponent, view, layoutId);
    }

    /** Binds a view inflated from a binding layout, the layout being read from the root's tag "layout/name_0". */
    public static <T extends ViewDataBinding> T bind(View root) {
        T binding = (T) ViewDataBinding.getBinding(root);
        if (binding != null) return binding;
        // A root without a String tag fails here with a cast or null error, not the library's
        // IllegalArgumentException.
        String tag = (String) root.getTag();
        String name = tag.substring("layout/".length(), tag.lastIndexOf('_'));
        int layoutId = root.getResources().getIdentifier(name, "layout", root.getContext().getPackageName());
        return bind(sDefaultComponent, root, layoutId);
    }
}
