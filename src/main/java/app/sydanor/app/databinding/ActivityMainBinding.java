/*
 * Abstract binding for activity_main. It exposes the navigation bar, the status-bar view and the
 * pager as final fields and holds the bindable MainViewModel, whose setter a subclass implements.
 * The static inflate and bind factories all funnel into ViewDataBinding with
 * R.layout.activity_main, which resolves the concrete class through the data-binding mapper.
 */
package app.sydanor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.sydanor.app.R;

import com.sydanor.app.ui.cview.ViewPagerPlus;
import com.sydanor.app.ui.page.main.MainViewModel;

public abstract class ActivityMainBinding extends ViewDataBinding {
    public final LinearLayout mainNav;
    public final View mainStatusbarView;
    public final ViewPagerPlus mainVp2;
    @Bindable
    protected MainViewModel mVm;

    public abstract void setVm(MainViewModel mainViewModel);

    /**
     * The int passed to super is the number of observable fields the subclass tracks. The view
     * references come from the subclass's mapped bindings array.
     */
    protected ActivityMainBinding(Object obj, View view, int i, LinearLayout mainNav, View mainStatusbarView, ViewPagerPlus mainVp2) {
        super(obj, view, i);
        this.mainNav = mainNav;
        this.mainStatusbarView = mainStatusbarView;
        this.mainVp2 = mainVp2;
    }

    public MainViewModel getVm() {
        return this.mVm;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent, Object component) {
        // The deprecated overloads take an explicit component, while the plain ones pass
        // DataBindingUtil's default component.
        return (ActivityMainBinding) ViewDataBinding.inflateInternal(inflater, R.layout.activity_main, parent, attachToParent, component);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityMainBinding inflate(LayoutInflater inflater, Object component) {
        // Inflates with no parent, so the root comes back unattached and without parent layout
        // params.
        return (ActivityMainBinding) ViewDataBinding.inflateInternal(inflater, R.layout.activity_main, null, false, component);
    }

    /**
     * Binds an already inflated view. Through the mapper, a view whose tag is not
     * layout/activity_main_0 raises IllegalArgumentException.
     */
    public static ActivityMainBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityMainBinding bind(View view, Object component) {
        return (ActivityMainBinding) bind(component, view, R.layout.activity_main);
    }
}
