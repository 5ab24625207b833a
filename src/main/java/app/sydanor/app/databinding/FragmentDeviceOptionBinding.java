/*
 * Abstract binding for fragment_device_option. It holds final references to the layout's twelve
 * views (five text views, three images, a frame, a tab layout, a pager and the constraint root)
 * and the bindable MainViewModel, whose setter is left abstract. The static inflate and bind
 * factories mirror ActivityMainBinding and all route through ViewDataBinding with
 * R.layout.fragment_device_option.
 */
package app.sydanor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import app.sydanor.app.R;

import com.sydanor.app.ui.page.main.MainViewModel;
import com.google.android.material.tabs.TabLayout;

public abstract class FragmentDeviceOptionBinding extends ViewDataBinding {
    public final ConstraintLayout constraintLayout;
    public final ImageView indexChangeList;
    public final FrameLayout indexScanCon;
    public final TextView indexSetBle;
    public final TextView indexSetGps;
    public final TextView indexSetNet;
    public final TextView indexSetTime;
    public final ImageView indexSun;
    public final TabLayout indexTab;
    public final ViewPager2 indexVp2;
    public final ImageView scanExit;
    public final TextView scanSize;
    /**
     * Readable here only through getVm; it is assigned by whatever implements setVm.
     */
    @Bindable
    protected MainViewModel mVm;

    public abstract void setVm(MainViewModel mainViewModel);

    /**
     * The int is forwarded to ViewDataBinding as the count of observed fields. The views are
     * stored in the order passed, one field each.
     */
    protected FragmentDeviceOptionBinding(Object obj, View view, int i, ConstraintLayout constraintLayout, ImageView indexChangeList, FrameLayout indexScanCon, TextView indexSetBle, TextView indexSetGps, TextView indexSetNet, TextView indexSetTime, ImageView indexSun, TabLayout indexTab, ViewPager2 indexVp2, ImageView scanExit, TextView scanSize) {
        super(obj, view, i);
        this.constraintLayout = constraintLayout;
        this.indexChangeList = indexChangeList;
        this.indexScanCon = indexScanCon;
        this.indexSetBle = indexSetBle;
        this.indexSetGps = indexSetGps;
        this.indexSetNet = indexSetNet;
        this.indexSetTime = indexSetTime;
        this.indexSun = indexSun;
        this.indexTab = indexTab;
        this.indexVp2 = indexVp2;
        this.scanExit = scanExit;
        this.scanSize = scanSize;
    }

    public MainViewModel getVm() {
        return this.mVm;
    }

    public static FragmentDeviceOptionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentDeviceOptionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent, Object component) {
        // With attachToParent false the parent only supplies layout params; with true the inflated
        // root is added to it.
        return (FragmentDeviceOptionBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_device_option, parent, attachToParent, component);
    }

    public static FragmentDeviceOptionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentDeviceOptionBinding inflate(LayoutInflater inflater, Object component) {
        // Passes no parent, so the root comes back unattached.
        return (FragmentDeviceOptionBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_device_option, null, false, component);
    }

    public static FragmentDeviceOptionBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentDeviceOptionBinding bind(View view, Object component) {
        // Checks an existing view through the mapper, whose tag check throws
        // IllegalArgumentException unless the tag is layout/fragment_device_option_0.
        return (FragmentDeviceOptionBinding) bind(component, view, R.layout.fragment_device_option);
    }
}
