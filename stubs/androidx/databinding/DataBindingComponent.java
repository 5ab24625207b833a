// Stand-in for androidx.databinding.DataBindingComponent, which the data-binding compiler
// generates for each app. This app declares no binding adapters that need a component, so the
// interface has no members; the hand-made binding classes only pass it through.
package androidx.databinding;

public interface DataBindingComponent {
}
