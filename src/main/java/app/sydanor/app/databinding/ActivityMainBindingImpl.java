/*
 * Concrete binding for activity_main that wires three included navigation-item bindings to
 * MainViewModel. setVm and the observer callbacks set bits in mDirtyFlags and request a rebind.
 * executeBindings then reads and clears those bits and pushes the view model's current bottom-tab
 * value, plus fixed per-item icons and labels, into the three child bindings before running their
 * bindings. The children share this binding's lifecycle owner, invalidation and pending-binding
 * checks.
 */
package app.sydanor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import app.sydanor.app.BR;
import app.sydanor.app.R;

import com.sydanor.app.ui.cview.ViewPagerPlus;
import com.sydanor.app.ui.page.main.MainViewModel;

public class ActivityMainBindingImpl extends ActivityMainBinding {
    /**
     * Seven binding slots: 0 is the root, 1 is the nav LinearLayout whose three includes fill
     * slots 2 to 4, and 5 and 6 are the id-only views listed in sViewsWithIds.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = new ViewDataBinding.IncludedLayouts(7);
    private static final SparseIntArray sViewsWithIds;
    /**
     * Dirty bits: 1 means vm was replaced or fully changed, 2 means its currentBottomTabLv
     * changed, and 4 means the fixed item texts and icons must be applied. The constructor's
     * invalidateAll narrows the initial -1 to 4.
     */
    private long mDirtyFlags = -1L;
    private final LinearLayout mboundView0;
    private final ItemMainActivityNavBinding mboundView1;
    private final ItemMainActivityNavBinding mboundView11;
    private final ItemMainActivityNavBinding mboundView12;

    static {
        sIncludes.setIncludes(1, new String[]{"item_main_activity_nav", "item_main_activity_nav", "item_main_activity_nav"}, new int[]{2, 3, 4}, new int[]{R.layout.item_main_activity_nav, R.layout.item_main_activity_nav, R.layout.item_main_activity_nav});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.main_statusbar_view, 5);
        sViewsWithIds.put(R.id.main_vp2, 6);
    }

    @Override // androidx.databinding.ViewDataBinding
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passed to each included item so their LiveData-backed bindings follow the same
        // lifecycle.
        this.mboundView1.setLifecycleOwner(lifecycleOwner);
        this.mboundView11.setLifecycleOwner(lifecycleOwner);
        this.mboundView12.setLifecycleOwner(lifecycleOwner);
    }

    public ActivityMainBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private ActivityMainBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 2 is the number of observed fields: slot 0 for vm and slot 1 for its currentBottomTabLv
        // LiveData.
        super(bindingComponent, root, 2, (LinearLayout) bindings[1], (View) bindings[5], (ViewPagerPlus) bindings[6]);
        // Clears the layout tags that mapBindings used to find these views.
        this.mainNav.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (ItemMainActivityNavBinding) bindings[2];
        setContainedBinding(this.mboundView1);
        this.mboundView11 = (ItemMainActivityNavBinding) bindings[3];
        setContainedBinding(this.mboundView11);
        this.mboundView12 = (ItemMainActivityNavBinding) bindings[4];
        setContainedBinding(this.mboundView12);
        setRootTag(root);
        invalidateAll();
    }

    @Override // androidx.databinding.ViewDataBinding
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, so only bit 4 remains. The 7 mask in executeBindings still
            // recomputes currentIndex from it.
            this.mDirtyFlags = 4L;
        }
        this.mboundView1.invalidateAll();
        this.mboundView11.invalidateAll();
        this.mboundView12.invalidateAll();
        requestRebind();
    }

    @Override // androidx.databinding.ViewDataBinding
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Pending if this binding or any included item still has unapplied changes.
            if (this.mDirtyFlags != 0) {
                return true;
            }
        }
        if (this.mboundView1.hasPendingBindings()) {
            return true;
        }
        if (this.mboundView11.hasPendingBindings()) {
            return true;
        }
        if (this.mboundView12.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override // androidx.databinding.ViewDataBinding
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the registration slot: 0 comes from updateRegistration in setVm, and 1
        // comes from updateLiveDataRegistration in executeBindings.
        if (localFieldId == 0) {
            return onChangeVm((MainViewModel) object, fieldId);
        }
        if (localFieldId != 1) {
            return false;
        }
        return onChangeVmCurrentBottomTabLv((MutableLiveData) object, fieldId);
    }

    private boolean onChangeVm(MainViewModel Vm, int fieldId) {
        // fieldId 0 is BR._all (the whole model changed) and 4 is BR.currentBottomTabLv. Any other
        // property id of the model is ignored and returns false.
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            return true;
        } else if (fieldId != 4) {
            return false;
        } else {
            synchronized (this) {
                this.mDirtyFlags |= 2;
            }
            return true;
        }
    }

    private boolean onChangeVmCurrentBottomTabLv(MutableLiveData<Integer> MutableLiveData, int fieldId) {
        // LiveData changes arrive with fieldId 0, and only those mark bit 2.
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        return true;
    }

    @Override // androidx.databinding.ViewDataBinding
    public boolean setVariable(int variableId, Object variable) {
        if (BR.vm != variableId) {
            return false;
        }
        setVm((MainViewModel) variable);
        return true;
    }

    @Override // app.sydanor.app.databinding.ActivityMainBinding
    public void setVm(MainViewModel Vm) {
        // Registers the new model in slot 0 before storing it, so its property changes reach
        // onFieldChange.
        updateRegistration(0, Vm);
        this.mVm = Vm;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        // 16 is BR.vm.
        notifyPropertyChanged(16);
        super.requestRebind();
    }

    @Override // androidx.databinding.ViewDataBinding
    protected void executeBindings() {
        long dirtyFlags;
        MutableLiveData<Integer> vmCurrentBottomTabLv;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            // The flags are snapshotted and cleared under the lock, so a change that arrives
            // during binding sets fresh bits and causes another pass instead of being lost.
            this.mDirtyFlags = 0L;
        }
        MainViewModel vm = this.mVm;
        Integer currentIndex = null;
        // Example: after only a LiveData change the flags are 2, so currentIndex is re-read and
        // pushed while the fixed block under bit 4 is skipped. With vm null, slot 1 is registered
        // with null and currentIndex stays null.
        if ((dirtyFlags & 7) != 0) {
            if (vm != null) {
                vmCurrentBottomTabLv = vm.getCurrentBottomTabLv();
            } else {
                vmCurrentBottomTabLv = null;
            }
            updateLiveDataRegistration(1, vmCurrentBottomTabLv);
            if (vmCurrentBottomTabLv != null) {
                currentIndex = vmCurrentBottomTabLv.getValue();
            }
        }
        if ((dirtyFlags & 7) != 0) {
            this.mboundView1.setCurrentIndex(currentIndex);
            this.mboundView11.setCurrentIndex(currentIndex);
            this.mboundView12.setCurrentIndex(currentIndex);
        }
        // Runs on the first pass and after invalidateAll. Items 0, 1 and 2 get expectIndex 0, 1
        // and 2, each with its own selected and unselected images and label string.
        if ((dirtyFlags & 4) != 0) {
            this.mboundView1.setExpectIndex(0);
            this.mboundView1.setActivityRes(R.mipmap.app_main_device_selected);
            this.mboundView1.setInactivityRes(R.mipmap.app_main_device_normal);
            this.mboundView1.setBottomText(getRoot().getResources().getString(R.string.main_activity_index));
            this.mboundView11.setExpectIndex(1);
            this.mboundView11.setActivityRes(R.mipmap.icon_discovery);
            this.mboundView11.setInactivityRes(R.mipmap.icon_discovery_un);
            this.mboundView11.setBottomText(getRoot().getResources().getString(R.string.app_text2005));
            this.mboundView12.setExpectIndex(2);
            this.mboundView12.setActivityRes(R.mipmap.app_main_user_selected);
            this.mboundView12.setInactivityRes(R.mipmap.app_main_user_normal);
            this.mboundView12.setBottomText(getRoot().getResources().getString(R.string.main_activity_mine));
        }
        // The children are bound last, so they see the values set above in the same pass.
        executeBindingsOn(this.mboundView1);
        executeBindingsOn(this.mboundView11);
        executeBindingsOn(this.mboundView12);
    }
}
