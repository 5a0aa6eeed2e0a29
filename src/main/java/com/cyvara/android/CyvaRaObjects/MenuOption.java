/*
 * Holds one menu entry: a fixed title and icon file name, and a reassignable url.
 */
package com.cyvara.android.CyvaRaObjects;

public class MenuOption
{
    public final String title;
    public String url;
    public final String iconFilename;

    public MenuOption(String title, String url, String iconFilename)
    {
        this.title = title;
        this.url = url;
        this.iconFilename = iconFilename;
    }
}
