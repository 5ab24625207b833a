/*
 * Binds the device-option fragment layout. A static id-to-slot table lets mapBindings collect the
 * layout's views into a 13-slot array, and the private constructor passes slots 1 to 12 to the
 * base class while keeping slot 0 as the root LinearLayout. All state is one dirty-flag word, read
 * and written under synchronized(this). The only variable accepted is vm, through setVariable or
 * setVm. executeBindings only clears the flags, so no view is written from the view model here.
 */
package app.sydanor.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sydanor.app.R;

public class FragmentDeviceOptionBindingImpl extends FragmentDeviceOptionBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    private final android.widget.LinearLayout rootLayout;
    static {
        // Slot numbers must match the casts in the private constructor; for example index_set_time
        // is stored at 1 and read back as the TextView from bindings[1].
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.index_set_time, 1);
        sViewsWithIds.put(R.id.index_set_net, 2);
        sViewsWithIds.put(R.id.index_set_ble, 3);
        sViewsWithIds.put(R.id.index_set_gps, 4);
        sViewsWithIds.put(R.id.constraintLayout, 5);
        sViewsWithIds.put(R.id.index_scan_con, 6);
        sViewsWithIds.put(R.id.scan_size, 7);
        sViewsWithIds.put(R.id.scan_exit, 8);
        sViewsWithIds.put(R.id.index_sun, 9);
        sViewsWithIds.put(R.id.index_tab, 10);
        sViewsWithIds.put(R.id.index_change_list, 11);
        sViewsWithIds.put(R.id.index_vp2, 12);
    }

    public FragmentDeviceOptionBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 13 is one more than the highest slot in sViewsWithIds, leaving slot 0 for the root view,
        // which has no entry in the table.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private FragmentDeviceOptionBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the local observable field count, giving a single slot with id 0 that
        // onFieldChange routes to onChangeVm.
        super(bindingComponent, root, 1
                , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
                , (android.widget.ImageView) bindings[11]
                , (android.widget.FrameLayout) bindings[6]
                , (android.widget.TextView) bindings[3]
                , (android.widget.TextView) bindings[4]
                , (android.widget.TextView) bindings[2]
                , (android.widget.TextView) bindings[1]
                , (android.widget.ImageView) bindings[9]
                , (com.google.android.material.tabs.TabLayout) bindings[10]
                , (androidx.viewpager2.widget.ViewPager2) bindings[12]
                , (android.widget.ImageView) bindings[8]
                , (android.widget.TextView) bindings[7]
                );
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Replaces the all-ones initial flag value with 0x2, so the binding reports pending work
        // until the first executeBindings clears it.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assignment rather than OR, so a vm bit set earlier is dropped; 0x2 is the flag
                // mapped to null below.
                mDirtyFlags = 0x2L;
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
        // 16 is the only variable id this layout accepts; any other id returns false, telling the
        // caller the variable does not belong here.
        if (16 == variableId) {
            setVm((com.sydanor.app.ui.page.main.MainViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setVm(@Nullable com.sydanor.app.ui.page.main.MainViewModel Vm) {
        // Stores the reference only; no flag is set and no rebind is requested.
        this.mVm = Vm;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeVm((com.sydanor.app.ui.page.main.MainViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVm(com.sydanor.app.ui.page.main.MainViewModel Vm, int fieldId) {
        // Only the catch-all field id marks flag 0; a change to any single property returns false
        // and leaves the flags untouched.
        if (fieldId == app.sydanor.app.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clears every pending bit without reading them, so hasPendingBindings returns false
            // until the next invalidation.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): vm
        flag 1 (0x2L): null
    flag mapping end*/
}
