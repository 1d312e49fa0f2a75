package com.dradetra.app.Utils;

/**
 * One bottom tab: its title string, its icon selector and the fragment class it shows.
 */
public class TabMenu {

    private int index;
    private int resourceForTitle;
    private int resourceForSelector;
    private Class<?> cls;

    public TabMenu(int index, int resourceForTitle, int resourceForSelector, Class<?> cls) {
        this.index = index;
        this.resourceForTitle = resourceForTitle;
        this.resourceForSelector = resourceForSelector;
        this.cls = cls;
    }

    public int getResourceForTitle() {
        return resourceForTitle;
    }

    public int getResourceForSelector() {
        return resourceForSelector;
    }

    public Class<?> getCls() {
        return cls;
    }
}
