/*
 * Holds the logged-in user's profile, access token, love sort, user group, device token and last
 * position in one lazily created instance. The constructor fills every field from the private
 * preferences file, so the first sharedInstance call reads storage and needs AppContext to exist
 * already. Readers get the memory copy. Changes are stored only when savePreference writes all
 * twelve fields back at once, and clearLogin resets the user fields and then saves. Only
 * sharedInstance and savePreference are synchronized; the getters and setters are not.
 */
package com.dradetra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The logged-in user and the device state, kept in memory as one instance and persisted in the
 * app's SharedPreferences by savePreference. The setters change only the memory copy.
 */
public class AppConfig {

    /**
     * Name of the private preferences file that loadPreference reads and savePreference writes;
     * renaming it leaves values stored under the old name unread.
     */
    private static final String PREFERENCE_NAME = "AppConfig";

    /**
     * Keys under which each field is stored; renaming one makes the next load fall back to that
     * field's default.
     */
    private static final String KEY_USER_ID = "UserId";
    private static final String KEY_USER_NAME = "UserName";
    private static final String KEY_USER_AVATAR = "UserAvatar";
    private static final String KEY_USER_EMAIL = "UserEmail";
    private static final String KEY_USER_MOBILE = "UserMobile";
    private static final String KEY_USER_REALNAME = "UserRealname";
    private static final String KEY_ACCESS_TOKEN = "AccessToken";
    private static final String KEY_LOVE_SORT = "LoveSort";
    private static final String KEY_USER_GROUP = "UserGroup";
    private static final String KEY_DEVICE_TOKEN = "DeviceToken";
    private static final String KEY_LATITUDE = "Latitude";
    private static final String KEY_LONGITUDE = "Longitude";

    /**
     * Created by the first sharedInstance call and then kept for the life of the process.
     */
    private static AppConfig instance;

    protected String userId;
    protected String userName;
    protected String userAvatar;
    protected String userEmail;
    protected String userMobile;
    protected String userRealname;
    protected String accessToken;
    protected int loveSort;
    protected int userGroup;
    protected String deviceToken;
    protected double latitude;
    protected double longitude;

    private AppConfig() {
        // Loading here means every instance starts from stored values; a first launch gets empty
        // strings, 0 for the ints and 0.0 for the coordinates.
        loadPreference();
    }

    public static synchronized AppConfig sharedInstance() {
        // The check runs under the class lock, so concurrent first calls still build only one
        // instance.
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * 已登录 = 保存了用户ID和AccessToken
     */
    public static boolean isLogin() {
        AppConfig config = sharedInstance();
        // Empty strings count as logged out, which is what clearLogin and a first launch leave
        // behind.
        return !TextUtils.isEmpty(config.userId) && !TextUtils.isEmpty(config.accessToken);
    }

    private SharedPreferences getPreferences() {
        // Looked up on every call rather than cached. AppContext.getInstance must already be set,
        // or this call throws a NullPointerException.
        return AppContext.getInstance().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private void loadPreference() {
        SharedPreferences sp = getPreferences();
        userId = sp.getString(KEY_USER_ID, "");
        userName = sp.getString(KEY_USER_NAME, "");
        userAvatar = sp.getString(KEY_USER_AVATAR, "");
        userEmail = sp.getString(KEY_USER_EMAIL, "");
        userMobile = sp.getString(KEY_USER_MOBILE, "");
        userRealname = sp.getString(KEY_USER_REALNAME, "");
        accessToken = sp.getString(KEY_ACCESS_TOKEN, "");
        loveSort = sp.getInt(KEY_LOVE_SORT, 0);
        userGroup = sp.getInt(KEY_USER_GROUP, 0);
        deviceToken = sp.getString(KEY_DEVICE_TOKEN, "");
        // double 按位存成 long，不丢精度
        latitude = Double.longBitsToDouble(sp.getLong(KEY_LATITUDE, Double.doubleToLongBits(0)));
        longitude = Double.longBitsToDouble(sp.getLong(KEY_LONGITUDE, Double.doubleToLongBits(0)));
    }

    /**
     * Writes all twelve fields together, so a save also stores any setter changes made since the
     * last save. apply updates the in-memory preferences at once and writes to disk in the
     * background.
     */
    public synchronized void savePreference() {
        SharedPreferences.Editor editor = getPreferences().edit();
        // A null string passed to putString removes the key, so a field set to null loads back as
        // the empty default.
        editor.putString(KEY_USER_ID, userId);
        editor.putString(KEY_USER_NAME, userName);
        editor.putString(KEY_USER_AVATAR, userAvatar);
        editor.putString(KEY_USER_EMAIL, userEmail);
        editor.putString(KEY_USER_MOBILE, userMobile);
        editor.putString(KEY_USER_REALNAME, userRealname);
        editor.putString(KEY_ACCESS_TOKEN, accessToken);
        editor.putInt(KEY_LOVE_SORT, loveSort);
        editor.putInt(KEY_USER_GROUP, userGroup);
        editor.putString(KEY_DEVICE_TOKEN, deviceToken);
        editor.putLong(KEY_LATITUDE, Double.doubleToLongBits(latitude));
        editor.putLong(KEY_LONGITUDE, Double.doubleToLongBits(longitude));
        editor.apply();
    }

    /**
     * 退出登录：清除用户信息并保存。设备Token和位置保留。
     */
    public void clearLogin() {
        userId = "";
        userName = "";
        userAvatar = "";
        userEmail = "";
        userMobile = "";
        userRealname = "";
        accessToken = "";
        // Zero matches the default that a first launch loads for these ints.
        loveSort = 0;
        userGroup = 0;
        savePreference();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Never null, because callers pass it straight to Uri.parse.
     */
    public String getUserAvatar() {
        return userAvatar == null ? "" : userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setUserMobile(String userMobile) {
        this.userMobile = userMobile;
    }

    public void setUserRealname(String userRealname) {
        this.userRealname = userRealname;
    }

    public String getAccessToken() {
        // May be null if setAccessToken(null) was called; the ServiceGenerator interceptor sends
        // an empty header in that case.
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setLoveSort(int loveSort) {
        this.loveSort = loveSort;
    }

    public void setUserGroup(int userGroup) {
        this.userGroup = userGroup;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        // Changes only the memory copy. ServiceGenerator reads it on every request, but it
        // survives a restart only after savePreference.
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
