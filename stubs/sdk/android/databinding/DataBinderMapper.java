// Stand-in for the data-binding runtime of the Android build tools (not served here): maps a layout id to its binding class.
package android.databinding;

import android.view.View;

public abstract class DataBinderMapper {
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);
}
