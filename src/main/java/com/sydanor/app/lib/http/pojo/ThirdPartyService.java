/*
 * Holds an int icon, a name and an int flagBit, all given to the constructor and publicly
 * writable.
 */
package com.sydanor.app.lib.http.pojo;

public class ThirdPartyService {
    public int icon;
    public String name;
    public int flagBit;

    public ThirdPartyService(int icon, String name, int flagBit) {
        this.icon = icon;
        this.name = name;
        this.flagBit = flagBit;
    }
}
