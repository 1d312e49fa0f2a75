/*
 * Read-only holder for a full member page. Numbers that are counted or compared (age, zans,
 * charms) are ints. Profile labels such as education or salary are Strings, shown as the server
 * sends them. Photos, diary titles and supply titles come as lists of the small nested classes at
 * the end. With no setters, only reflective filling sets these fields, so keep their names.
 */
package com.dradetra.app.Model;

import java.util.List;

/**
 * A member's page (member.php/memberdetail/{userid}): profile labels, photos, and the titles of
 * the member's diaries and supply posts.
 */
public class MemberDetailModel {

    private String userid;
    private String username;
    private String avatar;
    private int lovesort;
    /**
     * age is a primitive int, so an unset value reads as 0.
     */
    private int age;
    private String astro;
    /**
     * height and weight are Strings, so any unit or wording comes with the text and nothing here
     * converts them.
     */
    private String height;
    private String province;
    private String city;
    /**
     * Counts as ints, so a missing count reads as 0.
     */
    private int zans;
    private int charms;
    private String monolog;
    private String education;
    private String marrystatus;
    private String national;
    private String jobs;
    private String housing;
    private String caring;
    private String salary;
    private String weight;
    private String lunar;
    private String faith;
    private String blood;
    private String companytype;
    private String childrenstatus;
    private String language;
    private String smoking;
    private String drinking;
    private String food;
    private String travel;
    private String sports;
    private String interest;
    /**
     * These three lists stay null unless filled, so check for null before looping over them.
     */
    private List<Photo> photolist;
    private List<Diary> diarylist;
    private List<Supply> supplylist;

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

    public int getAge() {
        return age;
    }

    public String getAstro() {
        return astro;
    }

    public String getHeight() {
        return height;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public int getZans() {
        return zans;
    }

    public int getCharms() {
        return charms;
    }

    public String getMonolog() {
        return monolog;
    }

    public String getEducation() {
        return education;
    }

    public String getMarrystatus() {
        return marrystatus;
    }

    public String getNational() {
        return national;
    }

    public String getJobs() {
        return jobs;
    }

    public String getHousing() {
        return housing;
    }

    public String getCaring() {
        return caring;
    }

    public String getSalary() {
        return salary;
    }

    public String getWeight() {
        return weight;
    }

    public String getLunar() {
        return lunar;
    }

    public String getFaith() {
        return faith;
    }

    public String getBlood() {
        return blood;
    }

    public String getCompanytype() {
        return companytype;
    }

    public String getChildrenstatus() {
        return childrenstatus;
    }

    public String getLanguage() {
        return language;
    }

    public String getSmoking() {
        return smoking;
    }

    public String getDrinking() {
        return drinking;
    }

    public String getFood() {
        return food;
    }

    public String getTravel() {
        return travel;
    }

    public String getSports() {
        return sports;
    }

    public String getInterest() {
        return interest;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it change this model.
     */
    public List<Photo> getPhotolist() {
        return photolist;
    }

    public List<Diary> getDiarylist() {
        return diarylist;
    }

    public List<Supply> getSupplylist() {
        return supplylist;
    }

    /**
     * thumbfiles is the thumbnail URL, uploadfiles the full-size one.
     */
    public static class Photo {

        /**
         * Show the thumbnail in grids and load the full-size file only when one photo is opened.
         */
        private String thumbfiles;
        private String uploadfiles;

        public String getThumbfiles() {
            return thumbfiles;
        }

        public String getUploadfiles() {
            return uploadfiles;
        }
    }

    public static class Diary {

        /**
         * Only the title is carried; a member page lists diary titles without their text.
         */
        private String title;

        public String getTitle() {
            return title;
        }
    }

    public static class Supply {

        /**
         * Only the title is carried, in the same way as Diary.
         */
        private String title;

        public String getTitle() {
            return title;
        }
    }
}
