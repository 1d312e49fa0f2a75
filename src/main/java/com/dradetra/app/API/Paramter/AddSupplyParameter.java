/*
 * Collects a supply post: type, category, province and city as int codes, and title, money,
 * content, contact, mobile and qq as strings. Only the four ints have getters, so only they can be
 * read back after being set. Java starts ints at 0, so a new instance has type 0, which the class
 * comment lists as 转让 and not as the -1 for not chosen. The other three ints start at their
 * not-chosen value of 0.
 */
package com.dradetra.app.API.Paramter;

/**
 * Body of community.php/addSupply. type: -1 not chosen, 0 转让, 1 求购; catid 1..4 (0 = not
 * chosen); provinceid / cityid 0 = not chosen.
 */
public class AddSupplyParameter {

    private int type;
    private int catid;
    private int provinceid;
    private int cityid;
    private String title;
    private String money;
    private String content;
    private String contact;
    private String mobile;
    private String qq;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCatid() {
        return catid;
    }

    public void setCatid(int catid) {
        this.catid = catid;
    }

    public int getProvinceid() {
        return provinceid;
    }

    public void setProvinceid(int provinceid) {
        this.provinceid = provinceid;
    }

    public int getCityid() {
        return cityid;
    }

    public void setCityid(int cityid) {
        this.cityid = cityid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }
}
