package com.dradetra.app.API.Paramter;

/**
 * Body of user.php/findpassword. password is the MD5 hex of the new password.
 */
public class FindPasswordParameter {

    private String phone;
    private String password;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
