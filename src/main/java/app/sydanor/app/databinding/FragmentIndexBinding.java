/*
 * Declares typed view references and the vm variable for the fragment_index layout, plus the
 * static factories that produce a binding for it. Each overload without a component fills in
 * DataBindingUtil's default and delegates to the deprecated overload that takes one, which calls
 * inflateInternal with R.layout.fragment_index. The bind pair does the same for a view that is
 * already inflated. Callers receive this abstract type, and setVm is left to a subclass.
 */
package app.sydanor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.sydanor.app.R;

import com.sydanor.app.ui.cview.ViewPagerPlus;
import com.sydanor.app.ui.page.main.MainViewModel;
import com.scwang.smart.refresh.header.TwoLevelHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public abstract class FragmentIndexBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout actionBarCon;

  @NonNull
  public final TextView autoTab;

  @NonNull
  public final TextView deviceTab;

  @NonNull
  public final ImageView indexAddDevice;

  @NonNull
  public final ImageView indexOpenTwoRefresh;

  @NonNull
  public final LinearLayout indexScanCon;

  @NonNull
  public final View indexStatusbarView;

  @NonNull
  public final ViewPagerPlus mainVp;

  @NonNull
  public final ImageView scanExit;

  @NonNull
  public final TextView scanSize;

  @NonNull
  public final TextView sceneTab;

  @NonNull
  public final SmartRefreshLayout smartRefresh;

  @NonNull
  public final TwoLevelHeader twoHeader;

  @NonNull
  public final FrameLayout twoHeaderCon;

  /**
   * Read through getVm and written only by the subclass's setVm; it holds null until a view model
   * is set.
   */
  @Bindable
  protected MainViewModel mVm;

  protected FragmentIndexBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout actionBarCon, TextView autoTab, TextView deviceTab, ImageView indexAddDevice,
      ImageView indexOpenTwoRefresh, LinearLayout indexScanCon, View indexStatusbarView,
      ViewPagerPlus mainVp, ImageView scanExit, TextView scanSize, TextView sceneTab,
      SmartRefreshLayout smartRefresh, TwoLevelHeader twoHeader, FrameLayout twoHeaderCon) {
    // The local field count is passed through unchanged and tells the base class how many
    // observable field slots to keep.
    super(_bindingComponent, _root, _localFieldCount);
    // Every view field is final and assigned once here, so the view references stay fixed for the
    // life of the binding.
    this.actionBarCon = actionBarCon;
    this.autoTab = autoTab;
    this.deviceTab = deviceTab;
    this.indexAddDevice = indexAddDevice;
    this.indexOpenTwoRefresh = indexOpenTwoRefresh;
    this.indexScanCon = indexScanCon;
    this.indexStatusbarView = indexStatusbarView;
    this.mainVp = mainVp;
    this.scanExit = scanExit;
    this.scanSize = scanSize;
    this.sceneTab = sceneTab;
    this.smartRefresh = smartRefresh;
    this.twoHeader = twoHeader;
    this.twoHeaderCon = twoHeaderCon;
  }

  public abstract void setVm(@Nullable MainViewModel vm);

  @Nullable
  public MainViewModel getVm() {
    return mVm;
  }

  @NonNull
  public static FragmentIndexBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the default component so callers need not pass one; the result is the same as
    // calling the deprecated overload with that component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentIndexBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentIndexBinding>inflateInternal(inflater, R.layout.fragment_index, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentIndexBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentIndexBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and attachToRoot false, so the caller must add the returned root
    // view to a container itself.
    return ViewDataBinding.<FragmentIndexBinding>inflateInternal(inflater, R.layout.fragment_index, null, false, component);
  }

  public static FragmentIndexBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentIndexBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from fragment_index, since the lookup is keyed on
    // that layout id.
    return (FragmentIndexBinding)bind(component, view, R.layout.fragment_index);
  }
}
