/*
 * Binds the fragment_index layout, whose root is a SmartRefreshLayout. The static table assigns
 * slots 1 to 13 to the layout's views, mapBindings fills a 14-slot array, and the private
 * constructor passes each slot, the root included, to the matching base field. vm is the only
 * variable accepted: setVm stores it, onChangeVm marks flag 0 on a catch-all change, and
 * executeBindings clears all flags without writing to any view. Every dirty-flag access happens
 * under synchronized(this).
 */
package app.sydanor.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sydanor.app.R;

public class FragmentIndexBindingImpl extends FragmentIndexBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.two_header, 1);
        sViewsWithIds.put(R.id.two_header_con, 2);
        sViewsWithIds.put(R.id.index_statusbar_view, 3);
        sViewsWithIds.put(R.id.index_scan_con, 4);
        sViewsWithIds.put(R.id.scan_size, 5);
        sViewsWithIds.put(R.id.scan_exit, 6);
        sViewsWithIds.put(R.id.action_bar_con, 7);
        sViewsWithIds.put(R.id.device_tab, 8);
        sViewsWithIds.put(R.id.scene_tab, 9);
        sViewsWithIds.put(R.id.auto_tab, 10);
        sViewsWithIds.put(R.id.index_add_device, 11);
        sViewsWithIds.put(R.id.index_open_two_refresh, 12);
        sViewsWithIds.put(R.id.main_vp, 13);
    }

    public FragmentIndexBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 14 slots: the 13 table entries plus slot 0 for the root.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private FragmentIndexBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Unlike the device-option binding, the root in slot 0 is handed to the base class as
        // smartRefresh instead of being kept in a private field.
        super(bindingComponent, root, 1
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[7]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[8]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.LinearLayout) bindings[4]
            , (android.view.View) bindings[3]
            , (com.sydanor.app.ui.cview.ViewPagerPlus) bindings[13]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[9]
            , (com.scwang.smart.refresh.layout.SmartRefreshLayout) bindings[0]
            , (com.scwang.smart.refresh.header.TwoLevelHeader) bindings[1]
            , (android.widget.FrameLayout) bindings[2]
            );
        // smartRefresh is the same object as root here, so this clears the root view's tag.
        this.smartRefresh.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Worked example: after construction the flags are 0x2 and hasPendingBindings is
                // true; the next executeBindings sets them back to 0.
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
        // Only id 16 maps to a variable; the cast below throws ClassCastException for a non-null
        // value that is not a MainViewModel.
        if (16 == variableId) {
            setVm((com.sydanor.app.ui.page.main.MainViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setVm(@Nullable com.sydanor.app.ui.page.main.MainViewModel Vm) {
        this.mVm = Vm;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 is the sole local field; any other localFieldId falls through to false.
                return onChangeVm((com.sydanor.app.ui.page.main.MainViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVm(com.sydanor.app.ui.page.main.MainViewModel Vm, int fieldId) {
        if (fieldId == app.sydanor.app.BR._all) {
            synchronized(this) {
                    // OR keeps bits already set; for example 0x2 from invalidateAll stays and the
                    // word becomes 0x3.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Resets the word to 0 whatever bits were set, ending the pending state started by
            // invalidateAll or onChangeVm.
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
