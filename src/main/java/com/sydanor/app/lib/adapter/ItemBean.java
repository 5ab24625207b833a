/*
 * Holds one list item's icon, title and flag as three public ints, all set by the constructor.
 */
package com.sydanor.app.lib.adapter;

public class ItemBean {
    public int icon;
    public int title;
    public int flagBit;

    public ItemBean(int pIcon, int pTitle, int pFlag) {
        icon = pIcon;
        title = pTitle;
        flagBit = pFlag;
    }
}
