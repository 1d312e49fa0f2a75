/*
 * Carries the party id plus the mobile and QQ contact given when joining; all three are strings,
 * set through setters only.
 */
package com.dradetra.app.API.Paramter;

/**
 * Body of community.php/joinparty.
 */
public class JoinPartyParameter {

    private String mobile;
    private String qq;
    private String partyid;

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public void setPartyid(String partyid) {
        this.partyid = partyid;
    }
}
