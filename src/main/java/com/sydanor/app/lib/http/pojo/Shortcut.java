/*
 * Holds an int icon and a name, both set by the constructor.
 */
package com.sydanor.app.lib.http.pojo;

//快捷方式
public class Shortcut {
    public Shortcut(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }

    public int icon;
    public String name;
}
