/*
 * Maps layout resources to their generated binding classes and back. getDataBinder turns an
 * inflated root view into the matching binding after checking its tag, getLayoutId turns a tag
 * string into a layout resource id, and convertBrIdToString turns a BR id into its name. The
 * lookup tables are filled in static initializers, so all four layouts and all BR ids are known
 * before any call. collectDependencies gives the data-binding runtime further mappers to consult.
 */
package app.sydanor.app;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.sydanor.app.databinding.ActivityMainBindingImpl;
import app.sydanor.app.databinding.FragmentDeviceOptionBindingImpl;
import app.sydanor.app.databinding.FragmentIndexBindingImpl;
import app.sydanor.app.databinding.ItemMainActivityNavBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    private static final int LAYOUT_ACTIVITYMAIN = 1;
    private static final int LAYOUT_FRAGMENTDEVICEOPTION = 2;
    private static final int LAYOUT_FRAGMENTINDEX = 3;
    private static final int LAYOUT_ITEMMAINACTIVITYNAV = 4;
    /**
     * Maps each layout resource id to a local case number from 1 to 4. SparseIntArray.get returns
     * 0 for an unknown id, and the methods below treat 0 as a layout this mapper does not handle.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_main, 1);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_device_option, 2);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_index, 3);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_main_activity_nav, 4);
    }

    @Override // androidx.databinding.DataBinderMapper
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int localLayoutId) {
        // For R.layout.fragment_index this yields 3 and the fragment_index branch is taken. For a
        // layout not in the table it yields 0, and the method returns null without reading the
        // tag.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(localLayoutId);
        if (localizedLayoutId > 0) {
            // The root tag must read layout/<name>_0 for the looked-up layout. Any other value
            // raises IllegalArgumentException naming the layout and the tag received, so a view is
            // never bound with the wrong class.
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            } else if (localizedLayoutId != 1) {
                if (localizedLayoutId != 2) {
                    if (localizedLayoutId != 3) {
                        if (localizedLayoutId == 4) {
                            if ("layout/item_main_activity_nav_0".equals(tag)) {
                                return new ItemMainActivityNavBindingImpl(bindingComponent, view);
                            }
                            throw new IllegalArgumentException("The tag for item_main_activity_nav is invalid. Received: " + tag);
                        }
                    } else if ("layout/fragment_index_0".equals(tag)) {
                        return new FragmentIndexBindingImpl(bindingComponent, view);
                    } else {
                        throw new IllegalArgumentException("The tag for fragment_index is invalid. Received: " + tag);
                    }
                } else if ("layout/fragment_device_option_0".equals(tag)) {
                    return new FragmentDeviceOptionBindingImpl(bindingComponent, view);
                } else {
                    throw new IllegalArgumentException("The tag for fragment_device_option is invalid. Received: " + tag);
                }
            } else if ("layout/activity_main_0".equals(tag)) {
                return new ActivityMainBindingImpl(bindingComponent, view);
            } else {
                throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
            }
        }
        return null;
    }

    @Override // androidx.databinding.DataBinderMapper
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int localLayoutId) {
        // Multi-root variant. It returns null for a null or empty array, an unknown layout, or a
        // tagged first view. It throws only when a known layout's first view lacks a tag, and it
        // never builds a binding.
        if (views == null || views.length == 0 || INTERNAL_LAYOUT_ID_LOOKUP.get(localLayoutId) <= 0 || views[0].getTag() != null) {
            return null;
        }
        throw new RuntimeException("view must have a tag");
    }

    @Override // androidx.databinding.DataBinderMapper
    public int getLayoutId(String tag) {
        Integer tmpVal;
        // Reverse of the tag check: layout/fragment_index_0 yields R.layout.fragment_index, while
        // a null or unknown tag yields 0.
        if (tag == null || (tmpVal = InnerLayoutIdLookup.sKeys.get(tag)) == null) {
            return 0;
        }
        return tmpVal.intValue();
    }

    @Override // androidx.databinding.DataBinderMapper
    public String convertBrIdToString(int localId) {
        // Returns null for an id outside 0 to 16, because SparseArray.get has no other default.
        return InnerBrLookup.sKeys.get(localId);
    }

    @Override // androidx.databinding.DataBinderMapper
    public List<DataBinderMapper> collectDependencies() {
        // Only the data-binding adapters library brings a mapper of its own in this build.
        ArrayList<DataBinderMapper> result = new ArrayList<>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    /**
     * The keys are the same tag strings getDataBinder compares against, so a renamed tag must
     * change in both places.
     */
    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<>(4);

        static {
            sKeys.put("layout/activity_main_0", R.layout.activity_main);
            sKeys.put("layout/fragment_device_option_0", R.layout.fragment_device_option);
            sKeys.put("layout/fragment_index_0", R.layout.fragment_index);
            sKeys.put("layout/item_main_activity_nav_0", R.layout.item_main_activity_nav);
        }
    }

    /**
     * Index-to-name copy of BR, sized 17 for ids 0 to 16.
     */
    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<>(17);

        static {
            sKeys.put(0, "_all");
            sKeys.put(1, "activityRes");
            sKeys.put(2, "blueIsOpen");
            sKeys.put(3, "bottomText");
            sKeys.put(4, "currentBottomTabLv");
            sKeys.put(5, "currentIndex");
            sKeys.put(6, "deviceListShowMode");
            sKeys.put(7, "expectIndex");
            sKeys.put(8, "gpsIsOpen");
            sKeys.put(9, "inactivityRes");
            sKeys.put(10, "indexCurrentPage");
            sKeys.put(11, "indexIsRefresh");
            sKeys.put(12, "indexListRooms");
            sKeys.put(13, "indexTimeZone");
            sKeys.put(14, "networkIsToInternet");
            sKeys.put(15, "timeIsOk");
            sKeys.put(16, "vm");
        }
    }
}
