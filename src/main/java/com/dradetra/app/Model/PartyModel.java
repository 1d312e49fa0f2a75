/*
 * Read-only holder for a full party. It includes the host, contact, traffic and HTML content, two
 * seconds timestamps and the same status codes as the list row. With no setters, only reflective
 * filling sets these fields, so their names must stay as they are.
 */
package com.dradetra.app.Model;

/**
 * One party of community.php/party/{id}. endsignup and addtime are in seconds; content is
 * HTML; status as in PartyItemModel.
 */
public class PartyModel {

    private String title;
    private String uploadfiles;
    private int signupcount;
    private String fee;
    private String hoster;
    private String contact;
    private String province;
    private String city;
    private String partyaddress;
    /**
     * partytime is free text, while endsignup and addtime are numbers of seconds.
     */
    private String partytime;
    private String traffic;
    /**
     * To compare with System.currentTimeMillis(), multiply by 1000 first; for example endsignup
     * 1000 is 1,000,000 ms.
     */
    private long endsignup;
    private long addtime;
    private int hits;
    /**
     * The content is markup, so it must be shown through an HTML renderer rather than set as plain
     * text.
     */
    private String content;
    /**
     * status uses the codes listed on PartyItemModel: 0, 1 and 2 have their own meanings and any
     * other value means joined.
     */
    private int status;

    public String getTitle() {
        return title;
    }

    public String getUploadfiles() {
        return uploadfiles;
    }

    public int getSignupcount() {
        return signupcount;
    }

    public String getFee() {
        return fee;
    }

    public String getHoster() {
        return hoster;
    }

    public String getContact() {
        return contact;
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

    public String getTraffic() {
        return traffic;
    }

    public long getEndsignup() {
        return endsignup;
    }

    public long getAddtime() {
        return addtime;
    }

    public int getHits() {
        return hits;
    }

    public String getContent() {
        return content;
    }

    public int getStatus() {
        return status;
    }
}
