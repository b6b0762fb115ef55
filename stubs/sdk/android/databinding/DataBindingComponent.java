// Stand-in for the data-binding runtime of the Android build tools (not served here): the component type the generated bindings pass around.
package android.databinding;

public interface DataBindingComponent {
}
