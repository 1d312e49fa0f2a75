/*
 * Read-only holder for one member list row: identity, avatar, monologue, age, sign and distance.
 * With no setters, only reflective filling sets these fields, so keep their names.
 */
package com.dradetra.app.Model;

/**
 * One member of the member lists. distance is in km, 4007600 when unknown.
 */
public class MemberModel {

    private String userid;
    private String username;
    private String avatar;
    private int lovesort;
    private String monolog;
    private int age;
    private String astro;
    /**
     * Check for 4007600 before showing the value, or an unknown distance would show as 4007600 km.
     */
    private double distance;

    public String getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getLovesort() {
        return lovesort;
    }

    public String getMonolog() {
        return monolog;
    }

    public int getAge() {
        return age;
    }

    public String getAstro() {
        return astro;
    }

    public double getDistance() {
        return distance;
    }
}
