// Stand-in for the unserved mPaaS tiny-app common resources (com.mpaas.tinyappcommonres): the preset
// provider the app sets under H5AppCenterPresetProvider; nothing reads members of it.
package com.mpaas.tinyappcommonres;

import com.alipay.mobile.nebula.provider.H5AppCenterPresetProvider;

public class TinyAppCenterPresetProvider implements H5AppCenterPresetProvider {
}
