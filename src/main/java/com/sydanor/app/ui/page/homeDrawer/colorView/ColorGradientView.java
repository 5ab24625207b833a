/*
 * A GradientView that adds no behaviour; each of its three constructors passes its arguments
 * straight to the matching superclass constructor.
 */
package com.sydanor.app.ui.page.homeDrawer.colorView;

import android.content.Context;
import android.util.AttributeSet;

public class ColorGradientView extends GradientView {
    public ColorGradientView(Context context) {
        super(context);
    }

    public ColorGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorGradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
