/*
 * Holds one user's profile as a mutable bean: each attribute is a private field with a getter and
 * setter that store and return the value with no checks or conversion. Many attributes come as a
 * pair, a plain field such as jobs and a matching field with a Value suffix such as jobsValue. The
 * class never derives one from the other, so each half must be set separately. The lovesort int is
 * the code that ConvertUtil.parseLoveSort and SetLoveSort turn into a letter.
 */
package com.dradetra.app.Model;

/**
 * No constructor is declared, so the implicit no-argument one leaves every field at its Java
 * default and all filling happens through setters.
 */
public class UserProfileModel {
    /**
     * The user id is held as a String, unlike the int ids kept for province and city below.
     */
    private String userid;
    private String username;
    private String astro;
    /**
     * Numeric id stored beside the province text; nothing ties the two together, so setting one
     * leaves the other unchanged, and an unset id reads as 0.
     */
    private int provinceid;
    private String province;
    /**
     * Same pairing as provinceid: cityid and city are independent fields, and a cityid that was
     * never set reads as 0.
     */
    private int cityid;
    private String city;
    private String monolog;
    private String jobs;
    /**
     * Height is kept as text, not a number; if read back through ConvertUtil.TryParseInt, "175"
     * gives 175 while "175cm" or null gives 0.
     */
    private String height;
    private String education;
    private String marrystatus;
    private String national;
    private String housing;
    private String caring;
    private String salary;
    /**
     * Stored as a String like height, so whatever format the caller supplies is kept exactly as
     * given.
     */
    private String weight;
    private String lunar;
    private String faith;
    private String blood;
    private String companytype;
    private String childrenstatus;
    private String havechildren;
    private String language;
    private String smoking;
    private String drinking;
    /**
     * food, travel, sports and attention have String partners (foodValue and so on) declared
     * further down, while most other Value partners are ints such as jobsValue.
     */
    private String food;
    private String travel;
    private String sports;
    private String attention;
    private String film;
    private String interest;

    /**
     * Returns attentionValue, whose field is declared below its accessors; Java lets fields appear
     * anywhere in a class, so this order has no effect.
     */
    public String getAttentionValue() {
        return attentionValue;
    }

    public void setAttentionValue(String attentionValue) {
        this.attentionValue = attentionValue;
    }

    public String getSportsValue() {
        return sportsValue;
    }

    public void setSportsValue(String sportsValue) {
        this.sportsValue = sportsValue;
    }

    public String getTravelValue() {
        return travelValue;
    }

    public void setTravelValue(String travelValue) {
        this.travelValue = travelValue;
    }

    public String getFoodValue() {
        return foodValue;
    }

    public void setFoodValue(String foodValue) {
        this.foodValue = foodValue;
    }

    /**
     * These four Value fields are Strings, so unlike the int Value fields they read as null, not
     * 0, until a setter is called.
     */
    private String attentionValue;
    private String sportsValue;
    private String travelValue;
    private String foodValue;

    /**
     * Returns the raw lovesort code; ConvertUtil.parseLoveSort maps 1 to "T", 2 to "P" and every
     * other value, including the default 0, to "H".
     */
    public int getLovesort() {
        return lovesort;
    }

    public void setLovesort(int lovesort) {
        this.lovesort = lovesort;
    }

    /**
     * Only the numeric code is kept; the letter and badge are worked out on demand by ConvertUtil
     * and have no field here.
     */
    private int lovesort;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAstro() {
        return astro;
    }

    public void setAstro(String astro) {
        this.astro = astro;
    }

    public int getProvinceid() {
        return provinceid;
    }

    public void setProvinceid(int provinceid) {
        this.provinceid = provinceid;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public int getCityid() {
        return cityid;
    }

    public void setCityid(int cityid) {
        this.cityid = cityid;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getMonolog() {
        return monolog;
    }

    public void setMonolog(String monolog) {
        this.monolog = monolog;
    }

    public String getJobs() {
        return jobs;
    }

    public void setJobs(String jobs) {
        this.jobs = jobs;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getMarrystatus() {
        return marrystatus;
    }

    public void setMarrystatus(String marrystatus) {
        this.marrystatus = marrystatus;
    }

    public String getNational() {
        return national;
    }

    public void setNational(String national) {
        this.national = national;
    }

    public String getHousing() {
        return housing;
    }

    public void setHousing(String housing) {
        this.housing = housing;
    }

    public String getCaring() {
        return caring;
    }

    public void setCaring(String caring) {
        this.caring = caring;
    }

    public String getSalary() {
        return salary;
    }

    public void setSalary(String salary) {
        this.salary = salary;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getLunar() {
        return lunar;
    }

    public void setLunar(String lunar) {
        this.lunar = lunar;
    }

    public String getFaith() {
        return faith;
    }

    public void setFaith(String faith) {
        this.faith = faith;
    }

    public String getBlood() {
        return blood;
    }

    public void setBlood(String blood) {
        this.blood = blood;
    }

    public String getCompanytype() {
        return companytype;
    }

    public void setCompanytype(String companytype) {
        this.companytype = companytype;
    }

    public String getChildrenstatus() {
        return childrenstatus;
    }

    public void setChildrenstatus(String childrenstatus) {
        this.childrenstatus = childrenstatus;
    }

    public String getHavechildren() {
        return havechildren;
    }

    public void setHavechildren(String havechildren) {
        this.havechildren = havechildren;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getSmoking() {
        return smoking;
    }

    public void setSmoking(String smoking) {
        this.smoking = smoking;
    }

    public String getDrinking() {
        return drinking;
    }

    public void setDrinking(String drinking) {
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

    public String getInterest() {
        return interest;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    /**
     * jobsValue is an int while jobs is a String; the setter does not check that the two describe
     * the same choice.
     */
    public int getJobsValue() {
        return jobsValue;
    }

    public void setJobsValue(int jobsValue) {
        this.jobsValue = jobsValue;
    }

    public int getEducationValue() {
        return educationValue;
    }

    public void setEducationValue(int educationValue) {
        this.educationValue = educationValue;
    }

    public int getMarrystatusValue() {
        return marrystatusValue;
    }

    public void setMarrystatusValue(int marrystatusValue) {
        this.marrystatusValue = marrystatusValue;
    }

    public int getNationalValue() {
        return nationalValue;
    }

    public void setNationalValue(int nationalValue) {
        this.nationalValue = nationalValue;
    }

    public int getHousingValue() {
        return housingValue;
    }

    public void setHousingValue(int housingValue) {
        this.housingValue = housingValue;
    }

    public int getCaringValue() {
        return caringValue;
    }

    public void setCaringValue(int caringValue) {
        this.caringValue = caringValue;
    }

    public int getSalaryValue() {
        return salaryValue;
    }

    public void setSalaryValue(int salaryValue) {
        this.salaryValue = salaryValue;
    }

    public int getLunarValue() {
        return lunarValue;
    }

    public void setLunarValue(int lunarValue) {
        this.lunarValue = lunarValue;
    }

    public int getFaithValue() {
        return faithValue;
    }

    public void setFaithValue(int faithValue) {
        this.faithValue = faithValue;
    }

    public int getBloodValue() {
        return bloodValue;
    }

    public void setBloodValue(int bloodValue) {
        this.bloodValue = bloodValue;
    }

    public int getCompanytypeValue() {
        return companytypeValue;
    }

    public void setCompanytypeValue(int companytypeValue) {
        this.companytypeValue = companytypeValue;
    }

    /**
     * languageValue is one of the few String-typed Value fields among mostly int ones, so code
     * that treats every Value as an int needs a separate path for it.
     */
    public String getLanguageValue() {
        return languageValue;
    }

    public void setLanguageValue(String languageValue) {
        this.languageValue = languageValue;
    }

    public int getChildrenstatusValue() {
        return childrenstatusValue;
    }

    public void setChildrenstatusValue(int childrenstatusValue) {
        this.childrenstatusValue = childrenstatusValue;
    }

    public int getHavechildrenValue() {
        return havechildrenValue;
    }

    public void setHavechildrenValue(int havechildrenValue) {
        this.havechildrenValue = havechildrenValue;
    }

    public int getSmokingValue() {
        return smokingValue;
    }

    public void setSmokingValue(int smokingValue) {
        this.smokingValue = smokingValue;
    }

    public int getDrinkingValue() {
        return drinkingValue;
    }

    public void setDrinkingValue(int drinkingValue) {
        this.drinkingValue = drinkingValue;
    }

    /**
     * Like languageValue, filmValue and interestValue are Strings, so they default to null rather
     * than 0.
     */
    public String getFilmValue() {
        return filmValue;
    }

    public void setFilmValue(String filmValue) {
        this.filmValue = filmValue;
    }

    public String getInterestValue() {
        return interestValue;
    }

    public void setInterestValue(String interestValue) {
        this.interestValue = interestValue;
    }

    /**
     * The int Value fields default to 0 when never set, so reading the getter alone cannot tell 0
     * apart from an unset value.
     */
    private int jobsValue;
    private int educationValue;
    private int marrystatusValue;
    private int nationalValue;
    private int housingValue;
    private int caringValue;
    private int salaryValue;
    private int lunarValue;
    private int faithValue;
    private int bloodValue;
    private int companytypeValue;
    private String languageValue;
    private int childrenstatusValue;
    private int havechildrenValue;
    private int smokingValue;
    private int drinkingValue;
    private String filmValue;
    private String interestValue;
}
