/*
 * Plain holder for one picker row: an id, the text shown and a selected flag, each read and
 * written through its getter and setter.
 */
package com.dradetra.app.Bean;

/**
 * One row of a picker list (SingleSelectActivity, MultiSelectActivity).
 */
public class ItemBean {

    private int itemId;
    private String itemName;
    /**
     * A new row starts unselected, because a boolean field defaults to false until
     * setIsSelect(true) is called.
     */
    private boolean isSelect;

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setIsSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }
}
