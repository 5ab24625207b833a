/*
 * Callback that receives a gradient color, passed as an int.
 */
package com.sydanor.app.ui.page.homeDrawer.colorView;

public interface OnColorChangedListener {
    public void onColorChanged(int gradientColor);
}
