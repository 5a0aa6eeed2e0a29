/*
 * Holds a menu's URL and its tab options parsed from JSON. buildFromJSONObject walks the "tabs"
 * array in order and appends each tab's title to that tab's URL as a query parameter before
 * creating its MenuOption.
 */
package com.cyvara.android.CyvaRaObjects;

import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu
{
    public final String url;
    public final MenuOption[] menuOptions;

    public Menu(String url, MenuOption[] menuOptions)
    {
        this.url = url;
        this.menuOptions = menuOptions;
    }

    public static Menu buildFromJSONObject(JSONObject menu) throws JSONException
    {
        JSONArray menuOptionsJSONArray = menu.getJSONArray("tabs");
        MenuOption[] menuOptions = new MenuOption[menuOptionsJSONArray.length()];
        for (int i = 0; i < menuOptionsJSONArray.length(); i++)
        {
            JSONObject menuOption = menuOptionsJSONArray.getJSONObject(i);
            String urlString = menuOption.getString("url");
            Uri uri = Uri.parse(urlString);
            // appendQueryParameter encodes the value and keeps existing parameters, so "page?id=3"
            // with the title "My Menu" becomes "page?id=3&title=My%20Menu".
            urlString = uri.buildUpon().appendQueryParameter("title", menuOption.getString("title")).build().toString();
            Log.i("MENU OPTION", "URL is: " + urlString);
            menuOptions[i] = new MenuOption(menuOption.getString("title"), urlString, menuOption.getString("icon"));
        }

        return new Menu(menu.getString("url"), menuOptions);
    }
}
