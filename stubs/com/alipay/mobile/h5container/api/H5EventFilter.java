// Stand-in for the unserved mPaaS container (com.alipay.mobile.h5container): the actions a plug-in declares
// in onPrepare; the stand-in container delivers only these actions to it.
package com.alipay.mobile.h5container.api;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class H5EventFilter {
    private final Set<String> actions = new LinkedHashSet<>();

    public void addAction(String action) {
        actions.add(action);
    }

    public boolean hasAction(String action) {
        return actions.contains(action);
    }

    public Set<String> getActions() {
        return Collections.unmodifiableSet(actions);
    }
}
