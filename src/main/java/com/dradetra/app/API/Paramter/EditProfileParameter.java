/*
 * Holds the body that UserClient.edituserinfo posts to update a user's profile: mostly int codes
 * for attributes, plus free-text String fields. It is a plain bean with one field, getter and
 * setter per attribute and no logic. Because the whole object goes out as one JSON body, editing
 * one attribute means first filling in all the others, or they go out as 0 or null.
 */
package com.dradetra.app.API.Paramter;

public class EditProfileParameter {

    /**
     * Every int field starts at 0 and its setter accepts any value without checks. A field the
     * caller never sets is sent as 0, and the server cannot tell it from a chosen 0.
     */
    private int faith;
    private int loveSort;
    /**
     * monolog is the first String field. These start as null, and whether a null is sent or left
     * out depends on the JSON converter's settings.
     */
    private String monolog;
    private int height;
    private int education;
    private int marrystatus;
    private int national;
    private int jobs;
    private int housing;
    private int caring;
    private int salary;
    /**
     * provinceid and cityid are set separately, so keeping the pair consistent is up to the
     * caller.
     */
    private int provinceid;
    private int cityid;
    private int weight;
    private int lunar;
    private int blood;
    private int companytype;
    private int childrenstatus;
    private int havechildren;
    /**
     * language is a String, not an int code like its neighbours, so it goes into the body as free
     * text.
     */
    private String language;
    private int smoking;
    private int drinking;
    /**
     * food through film are single Strings, and no list type or separator is imposed here. Any
     * format for several values has to match what the server parses.
     */
    private String food;
    private String travel;
    private String sports;
    private String interest;
    private String attention;
    private String film;

    public int getFaith() {
        return faith;
    }

    public void setFaith(int faith) {
        this.faith = faith;
    }

    public int getLoveSort() {
        return loveSort;
    }

    public void setLoveSort(int loveSort) {
        this.loveSort = loveSort;
    }

    public String getMonolog() {
        return monolog;
    }

    public void setMonolog(String monolog) {
        this.monolog = monolog;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getEducation() {
        return education;
    }

    public void setEducation(int education) {
        this.education = education;
    }

    public int getMarrystatus() {
        return marrystatus;
    }

    public void setMarrystatus(int marrystatus) {
        this.marrystatus = marrystatus;
    }

    public int getNational() {
        return national;
    }

    public void setNational(int national) {
        this.national = national;
    }

    public int getJobs() {
        return jobs;
    }

    public void setJobs(int jobs) {
        this.jobs = jobs;
    }

    public int getHousing() {
        return housing;
    }

    public void setHousing(int housing) {
        this.housing = housing;
    }

    public int getCaring() {
        return caring;
    }

    public void setCaring(int caring) {
        this.caring = caring;
    }

    public int getSalary() {
        return salary;
    }

    public void setSalary(int salary) {
        this.salary = salary;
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

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getLunar() {
        return lunar;
    }

    public void setLunar(int lunar) {
        this.lunar = lunar;
    }

    public int getBlood() {
        return blood;
    }

    public void setBlood(int blood) {
        this.blood = blood;
    }

    public int getCompanytype() {
        return companytype;
    }

    public void setCompanytype(int companytype) {
        this.companytype = companytype;
    }

    public int getChildrenstatus() {
        return childrenstatus;
    }

    public void setChildrenstatus(int childrenstatus) {
        this.childrenstatus = childrenstatus;
    }

    public int getHavechildren() {
        return havechildren;
    }

    public void setHavechildren(int havechildren) {
        this.havechildren = havechildren;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getSmoking() {
        return smoking;
    }

    public void setSmoking(int smoking) {
        this.smoking = smoking;
    }

    public int getDrinking() {
        return drinking;
    }

    public void setDrinking(int drinking) {
        this.drinking = drinking;
    }

    public String getFood() {
        return food;
    }

    public void setFood(String food) {
        this.food = food;
    }

    public String getTravel() {
        return travel;
    }

    public void setTravel(String travel) {
        this.travel = travel;
    }

    public String getSports() {
        return sports;
    }

    public void setSports(String sports) {
        this.sports = sports;
    }

    public String getInterest() {
        return interest;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public String getAttention() {
        return attention;
    }

    public void setAttention(String attention) {
        this.attention = attention;
    }

    public String getFilm() {
        return film;
    }

    public void setFilm(String film) {
        this.film = film;
    }
}
