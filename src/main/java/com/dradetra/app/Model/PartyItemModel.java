/*
 * Read-only holder for one party list row: id, picture, title, fee, place, time, counts and the
 * status that decides what can be done with the row. With no setters, only reflective filling sets
 * these fields, so keep their names.
 */
package com.dradetra.app.Model;

/**
 * One row of community.php/partys. status: 0 ended, 1 not logged in, 2 can join, other
 * already joined.
 */
public class PartyItemModel {

    private int partyid;
    private String uploadfiles;
    private String title;
    private int signupcount;
    /**
     * fee is a String, so it is shown as sent rather than computed with.
     */
    private String fee;
    private int hits;
    private String province;
    private String city;
    private String partyaddress;
    /**
     * partytime is a String, not a seconds count like the timestamps elsewhere.
     */
    private String partytime;
    /**
     * Any value besides 0, 1 and 2 means already joined; for example 3 or -1 both count as joined.
     */
    private int status;

    public int getPartyid() {
        return partyid;
    }

    public String getUploadfiles() {
        return uploadfiles;
    }

    public String getTitle() {
        return title;
    }

    public int getSignupcount() {
        return signupcount;
    }

    public String getFee() {
        return fee;
    }

    public int getHits() {
        return hits;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getPartyaddress() {
        return partyaddress;
    }

    public String getPartytime() {
        return partytime;
    }

    public int getStatus() {
        return status;
    }
}
