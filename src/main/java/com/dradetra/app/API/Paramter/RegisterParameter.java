package com.dradetra.app.API.Paramter;

/**
 * Body of user.php/register_v_1_3. Serializable because it is handed between the register steps in a
 * Bundle. lovesort: -1 not chosen, 1 T, 2 P, 3 H; year -1 = not chosen; month is 0-based
 * (Calendar.MONTH); password is the MD5 hex; profile is the avatar PNG in Base64.
 */
public class RegisterParameter implements java.io.Serializable {

    private int lovesort;
    private int year;
    private int month;
    private int day;
    private String mobile;
    private String password;
    private String nickName;
    private String profile;
    private String ipaddress;

    public int getLovesort() {
        return lovesort;
    }

    public void setLovesort(int lovesort) {
        this.lovesort = lovesort;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }
}
