/*
 * Declares the five bindable variables of the item_main_activity_nav layout: two icon resources,
 * two indexes and a label. It provides getters here and abstract setters for a subclass, plus
 * static inflate and bind factories keyed on R.layout.item_main_activity_nav. The class exposes no
 * view fields, so the views are written only by the subclass's own code.
 */
package app.sydanor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.sydanor.app.R;

public abstract class ItemMainActivityNavBinding extends ViewDataBinding {
  /**
   * A boxed Integer, so it can be null; the subclass unboxes it to 0 for null when choosing an
   * icon.
   */
  @Bindable
  protected Integer mActivityRes;

  @Bindable
  protected Integer mInactivityRes;

  /**
   * The subclass compares this with mCurrentIndex to decide whether the item is shown as selected.
   */
  @Bindable
  protected Integer mExpectIndex;

  @Bindable
  protected Integer mCurrentIndex;

  @Bindable
  protected String mBottomText;

  protected ItemMainActivityNavBinding(Object _bindingComponent, View _root, int _localFieldCount
      ) {
    // No views are passed up here; the subclass constructor gives 0 as the field count.
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setActivityRes(@Nullable Integer activityRes);

  @Nullable
  public Integer getActivityRes() {
    return mActivityRes;
  }

  public abstract void setInactivityRes(@Nullable Integer inactivityRes);

  @Nullable
  public Integer getInactivityRes() {
    return mInactivityRes;
  }

  public abstract void setExpectIndex(@Nullable Integer expectIndex);

  @Nullable
  public Integer getExpectIndex() {
    return mExpectIndex;
  }

  public abstract void setCurrentIndex(@Nullable Integer currentIndex);

  @Nullable
  public Integer getCurrentIndex() {
    return mCurrentIndex;
  }

  public abstract void setBottomText(@Nullable String bottomText);

  @Nullable
  public String getBottomText() {
    return mBottomText;
  }

  @NonNull
  public static ItemMainActivityNavBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the default component and keeps the caller's root and attachToRoot choices.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMainActivityNavBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemMainActivityNavBinding>inflateInternal(inflater, R.layout.item_main_activity_nav, root, attachToRoot, component);
  }

  @NonNull
  public static ItemMainActivityNavBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemMainActivityNavBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and attachToRoot false, so the caller attaches the returned root.
    return ViewDataBinding.<ItemMainActivityNavBinding>inflateInternal(inflater, R.layout.item_main_activity_nav, null, false, component);
  }

  public static ItemMainActivityNavBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemMainActivityNavBinding bind(@NonNull View view, @Nullable Object component) {
    // Casts the binding found for item_main_activity_nav, so the view must come from that layout.
    return (ItemMainActivityNavBinding)bind(component, view, R.layout.item_main_activity_nav);
  }
}
