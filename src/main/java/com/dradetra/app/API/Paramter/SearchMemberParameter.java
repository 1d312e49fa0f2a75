package com.dradetra.app.API.Paramter;

/**
 * Body of member.php/nearbymembers. Serializable because AdvanceSearchActivity hands it back in an
 * Intent. group: 0 normal, 1 star; lovesort -1 = all, 1 T, 2 P, 3 H; -1 in provinceid, cityid,
 * startage or endage means no filter (0 from AdvanceSearchActivity means none chosen).
 */
public class SearchMemberParameter implements java.io.Serializable {

    private int group;
    private int lovesort;
    private String userid;
    private int provinceid;
    private int cityid;
    private int startage;
    private int endage;
    private int offset;
    private int pagesize;

    public void setGroup(int group) {
        this.group = group;
    }

    public void setLovesort(int lovesort) {
        this.lovesort = lovesort;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public int getProvinceid() {
        return provinceid;
    }

    public void setProvinceid(int provinceid) {
        this.provinceid = provinceid;
    }

    public void setCityid(int cityid) {
        this.cityid = cityid;
    }

    public void setStartage(int startage) {
        this.startage = startage;
    }

    public void setEndage(int endage) {
        this.endage = endage;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }
}
