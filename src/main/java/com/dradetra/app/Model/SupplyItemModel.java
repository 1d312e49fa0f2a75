/*
 * Read-only holder for one supply list row: id, title, price text, time and hits.
 */
package com.dradetra.app.Model;

/**
 * One row of community.php/supplys. createdatetime is in seconds.
 */
public class SupplyItemModel {

    private int supid;
    private String title;
    /**
     * money is a String and is shown as sent, not parsed as a number.
     */
    private String money;
    private long createdatetime;
    private int hits;

    public int getSupid() {
        return supid;
    }

    public String getTitle() {
        return title;
    }

    public String getMoney() {
        return money;
    }

    public long getCreatedatetime() {
        return createdatetime;
    }

    public int getHits() {
        return hits;
    }
}
