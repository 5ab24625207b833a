/*
 * Drives one navigation item: a root LinearLayout holding an ImageView for the icon and a TextView
 * for the label. Each setter stores its value, sets one dirty bit, notifies observers of that
 * property id and requests a rebind. executeBindings then snapshots and clears the bits under
 * synchronized(this) and updates only the views whose inputs changed. When currentIndex and
 * expectIndex are the same reference, the item uses activityRes and one label color resource;
 * otherwise it uses inactivityRes and the other.
 */
package app.sydanor.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.sydanor.app.R;

public class ItemMainActivityNavBindingImpl extends ItemMainActivityNavBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // With a null table no slot is assigned by view id.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout rootLayout;
    @NonNull
    private final android.widget.ImageView iconView;
    @NonNull
    private final android.widget.TextView labelView;

    public ItemMainActivityNavBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 3 slots: the root at 0, the icon at 1 and the label at 2, matching how the constructor
        // reads them.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemMainActivityNavBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 local fields means no variable is observed, which is why onFieldChange always returns
        // false.
        super(bindingComponent, root, 0
        );
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.iconView = (android.widget.ImageView) bindings[1];
        this.iconView.setTag(null);
        this.labelView = (android.widget.TextView) bindings[2];
        this.labelView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x20 is flag 5; it falls inside the 0x37, 0x34 and 0x28 masks, so the first
                // executeBindings sets the icon, the label color and the text.
                mDirtyFlags = 0x20L;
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
        // Ids pair with setters as 1 activityRes, 9 inactivityRes, 7 expectIndex, 3 bottomText and
        // 5 currentIndex, and each setter notifies with the same id it is matched by here.
        if (1 == variableId) {
            setActivityRes((java.lang.Integer) variable);
        }
        else if (9 == variableId) {
            setInactivityRes((java.lang.Integer) variable);
        }
        else if (7 == variableId) {
            setExpectIndex((java.lang.Integer) variable);
        }
        else if (3 == variableId) {
            setBottomText((java.lang.String) variable);
        }
        else if (5 == variableId) {
            setCurrentIndex((java.lang.Integer) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setActivityRes(@Nullable Integer ActivityRes) {
        this.mActivityRes = ActivityRes;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Flag 0x1 reaches only the icon mask 0x37, so a new activityRes changes the icon without
        // recoloring the label.
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    public void setInactivityRes(@Nullable Integer InactivityRes) {
        this.mInactivityRes = InactivityRes;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    public void setExpectIndex(@Nullable Integer ExpectIndex) {
        this.mExpectIndex = ExpectIndex;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }
    public void setBottomText(@Nullable String BottomText) {
        this.mBottomText = BottomText;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    public void setCurrentIndex(@Nullable Integer CurrentIndex) {
        this.mCurrentIndex = CurrentIndex;
        synchronized(this) {
            // 0x10 lies in both 0x37 and 0x34, so a new current index updates the icon and the
            // label color but not the text.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copies and zeroes the flags inside the lock, then works on the copy; a setter running
        // meanwhile sets a fresh bit that the next pass picks up.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.Integer activityRes = mActivityRes;
        java.lang.Integer inactivityRes = mInactivityRes;
        java.lang.Integer expectIndex = mExpectIndex;
        java.lang.String bottomText = mBottomText;
        java.lang.Integer currentIndex = mCurrentIndex;

        boolean notSelected = false;
        int labelTextColor = 0;

        if ((dirtyFlags & 0x37L) != 0) {
            // identity comparison of the boxed indexes
            notSelected = currentIndex != expectIndex;
            if (notSelected) {
                    // Bits 0x80, 0x40, 0x200 and 0x100 only record the branch taken in the local
                    // copy, and none of the later masks include them.
                    dirtyFlags |= 0x80L;
            }
            else {
                    dirtyFlags |= 0x40L;
            }
            if ((dirtyFlags & 0x34L) != 0) {
                if (notSelected) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            // Example: with only setCurrentIndex called the flags are 0x10, and 0x10 & 0x34 is
            // nonzero, so the color is looked up; with only setActivityRes, 0x1 & 0x34 is 0 and
            // the color is left as it was.
            if ((dirtyFlags & 0x34L) != 0) {
                // Uses sydanor_theme_blue_548CFF when selected, otherwise
                // sydanor_theme_black_commontext_757575.
                labelTextColor = getColorFromResource(this.labelView, notSelected ? R.color.sydanor_theme_black_commontext_757575 : R.color.sydanor_theme_blue_548CFF);
            }
        }
        // safeUnbox turns a null resource Integer into 0, so a not-selected item with a null
        // inactivityRes gets iconRes 0.
        int iconRes = (dirtyFlags & 0x37L) != 0 ? ViewDataBinding.safeUnbox(notSelected ? inactivityRes : activityRes) : 0;
        if ((dirtyFlags & 0x37L) != 0) {
            this.iconView.setImageResource(iconRes);
        }
        if ((dirtyFlags & 0x28L) != 0) {
            // 0x28 covers bottomText and the initial flag, so the text is set on the first pass
            // and afterwards only after setBottomText.
            TextViewBindingAdapter.setText(this.labelView, bottomText);
        }
        if ((dirtyFlags & 0x34L) != 0) {
            // The same 0x34 mask guarded the color lookup above, and 0x34 lies inside 0x37, so the
            // default 0 for labelTextColor is never applied.
            this.labelView.setTextColor(labelTextColor);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): activityRes
        flag 1 (0x2L): inactivityRes
        flag 2 (0x4L): expectIndex
        flag 3 (0x8L): bottomText
        flag 4 (0x10L): currentIndex
        flag 5 (0x20L): null
        flag 6 (0x40L): currentIndex != expectIndex ? inactivityRes : activityRes == false
        flag 7 (0x80L): currentIndex != expectIndex ? inactivityRes : activityRes == true
        flag 8 (0x100L): currentIndex != expectIndex ? text color == false
        flag 9 (0x200L): currentIndex != expectIndex ? text color == true
    flag mapping end*/
}
