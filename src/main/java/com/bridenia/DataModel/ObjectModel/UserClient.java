/*
 * Holds one user's profile, fills it from a JSON object that may use either capitalized or
 * camelCase keys, and keeps it as Gson JSON under the "user" key of the
 * "com.bridenia_preferences" shared preferences. getUserClient reads that key back through the
 * JSON constructor. saveUserClient and savePersistedUserProfile write it, and the latter also
 * records a "changeUserData" flag and sets the caller's AtomicReference. sendUserProfile passes
 * the profile and a fresh reference to ApiService through a SwitchingCallback. isEqual compares
 * profiles field by field, and saveUserCredits stores plan limit and expiration as separate
 * preference entries.
 */
package com.bridenia.DataModel.ObjectModel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.bridenia.Api.ApiService;
import com.bridenia.Api.SwitchingCallback;

import app.update.AppUtil;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UserClient {
    private final static String TAG = "UserClient";
    private String introducerId;
    private String city;
    private String province;
    private String aliasName;
    private String phoneNumber;
    /**
     * Primitive, so it stays false when neither key is present; the wrapper-typed fields below
     * stay null instead, which isEqual and isFillNecessaryInfo treat as "not set".
     */
    private boolean verifyPhone;
    private Boolean isMale;
    private Integer birthYear;
    private Boolean isMarried;
    private String educationalDegree;
    private Integer jobTypeId;
    private Integer planUsageLimit;
    private Date activeDate;
    private Date lastActivePlanExpiration;

    /**
     * A null object leaves every field at its default. Each field takes the capitalized key first
     * and falls back to the camelCase key, so {"City":"A","city":"B"} gives city "A". A
     * JSONException, for example a non-boolean "IsMale", stops parsing at that field, so the
     * fields read before it keep their values and the later ones stay unset.
     */
    public UserClient(JSONObject oUser) {
        if (oUser != null) {
            try {
                if (oUser.has("PhoneNumber"))
                    this.phoneNumber = oUser.getString("PhoneNumber");
                else if (oUser.has("phoneNumber"))
                    this.phoneNumber = oUser.getString("phoneNumber");
                if (oUser.has("VerifyPhone"))
                    this.verifyPhone = oUser.getBoolean("VerifyPhone");
                else if (oUser.has("verifyPhone"))
                    this.verifyPhone = oUser.getBoolean("verifyPhone");
                if (oUser.has("City"))
                    this.city = oUser.getString("City");
                else if (oUser.has("city"))
                    this.city = oUser.getString("city");
                if (oUser.has("Province"))
                    this.province = oUser.getString("Province");
                else if (oUser.has("province"))
                    this.province = oUser.getString("province");
                if (oUser.has("AliasName"))
                    this.aliasName = oUser.getString("AliasName");
                else if (oUser.has("aliasName"))
                    this.aliasName = oUser.getString("aliasName");
                // The only field with a fallback value: with neither key present isMale becomes
                // true. This runs only if no earlier field threw.
                if (oUser.has("IsMale"))
                    this.isMale = oUser.getBoolean("IsMale");
                else if (oUser.has("isMale"))
                    this.isMale = oUser.getBoolean("isMale");
                else
                    this.isMale = true;
                if (oUser.has("BirthYear"))
                    this.birthYear = oUser.getInt("BirthYear");
                else if (oUser.has("birthYear"))
                    this.birthYear = oUser.getInt("birthYear");
                if (oUser.has("IsMarried"))
                    this.isMarried = oUser.getBoolean("IsMarried");
                else if (oUser.has("isMarried"))
                    this.isMarried = oUser.getBoolean("isMarried");
                if (oUser.has("PlanUsageLimit"))
                    this.planUsageLimit = oUser.getInt("PlanUsageLimit");
                else if (oUser.has("planUsageLimit"))
                    this.planUsageLimit = oUser.getInt("planUsageLimit");
                if (oUser.has("JobTypeId"))
                    this.jobTypeId = oUser.getInt("JobTypeId");
                else if (oUser.has("jobTypeId"))
                    this.jobTypeId = oUser.getInt("jobTypeId");
                if (oUser.has("EducationalDegree"))
                    this.educationalDegree = oUser.getString("EducationalDegree");
                else if (oUser.has("educationalDegree"))
                    this.educationalDegree = oUser.getString("educationalDegree");

                // ActiveDate and LastActivePlanExpiration are ISO-style timestamps with a zone
                // offset; the camelCase keys of a stored profile hold Gson's date text.
                if (oUser.has("ActiveDate"))
                    this.activeDate = AppUtil.parseDate(oUser.getString("ActiveDate"), "yyyy-MM-dd'T'HH:mm:ssZ");
                else if (oUser.has("activeDate"))
                    this.activeDate = parseGsonDate(oUser.getString("activeDate"));

                if (oUser.has("LastActivePlanExpiration"))
                    this.lastActivePlanExpiration = AppUtil.parseDate(oUser.getString("LastActivePlanExpiration"), "yyyy-MM-dd'T'HH:mm:ssZ");
                else if (oUser.has("lastActivePlanExpiration"))
                    this.lastActivePlanExpiration = parseGsonDate(oUser.getString("lastActivePlanExpiration"));

            } catch (JSONException e) {
                // The exception is reported and swallowed, so the caller still gets a partly
                // filled object.
                e.printStackTrace();
                AppUtil.reportException(e);
            }
        }
    }

    private static Date parseGsonDate(String text) {
        try {
            return new Gson().fromJson(JSONObject.quote(text), Date.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void persistUserProfile(Context context, UserClient user, AtomicReference refAtomicBoolean, boolean last, JSONObject oPostParam) {

        savePersistedUserProfile(context, user, refAtomicBoolean, last, oPostParam);
    }

    /**
     * A missing "user" entry falls back to "{}", which yields a profile with only isMale set to
     * true. The result is null only when reading or parsing throws, for example when the stored
     * string is not valid JSON.
     */
    public static UserClient getUserClient(Context context) {
        UserClient userClient = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
            String jsonUser = prefs.getString("user", "{}");
            JSONObject oUser = new JSONObject(jsonUser);
            userClient = new UserClient(oUser);
        } catch (Exception e) {
            Log.e(TAG, "getUserClient: ", e);
            AppUtil.reportException(e);
        }
        return userClient;
    }

    /**
     * Gson writes every non-transient field, including introducerId and activeDate, which have no
     * getters. The stored flag is the inverse of last, so a non-final save leaves "changeUserData"
     * true. apply() commits asynchronously, so the reference is set before the write is guaranteed
     * to be on disk.
     */
    private static void savePersistedUserProfile(Context context, UserClient user, AtomicReference refAtomicBoolean, boolean last, JSONObject oPostParam) {

        SharedPreferences prefs = context.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
        String jsonUser = new Gson().toJson(user);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("user", jsonUser);
        if (!last)
            edit.putBoolean("changeUserData", true);
        else
            edit.putBoolean("changeUserData", false);
        edit.apply();
        refAtomicBoolean.set(last);
    }

    /**
     * Returns true only when context and oUser are non-null and both keys were handled without a
     * JSONException. Only the capitalized keys are read here.
     */
    public static boolean saveUserCredits(Context context, JSONObject oUser) {
        boolean result = false;
        if (oUser != null && context != null)
            try {
                SharedPreferences prefs = context.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();

                if (oUser.has("PlanUsageLimit")) {
                    int planLimit = oUser.getInt("PlanUsageLimit");
                    edit.putInt("PlanLimit", planLimit);
                } else {
                    // An absent limit is written as 0 rather than leaving an older value in place.
                    edit.putInt("PlanLimit", 0);
                }

                if (oUser.has("LastActivePlanExpiration")) {
                    // This uses the ISO-style pattern, as the constructor does for the
                    // same key. If parsing yields null, the earlier "PlanExpiration" entry stays
                    // as it was, while an absent key writes 0.
                    Date planExpiration = AppUtil.parseDate(oUser.getString("LastActivePlanExpiration"), "yyyy-MM-dd'T'HH:mm:ssZ");
                    if (planExpiration != null) {
                        edit.putLong("PlanExpiration", planExpiration.getTime());
                    }
                } else {
                    edit.putLong("PlanExpiration", 0);
                }
                edit.apply();
                result = true;
            } catch (JSONException e) {
                Log.e(TAG, "saveUserCredits: " + oUser.toString(), e);
                AppUtil.reportException(e);
            }

        return result;
    }

    /**
     * The callback gets the same reference, which starts false. The method returns whatever the
     * reference holds right after ApiService.sendUserProfile returns, so the result is true only
     * if the callback set it before that point.
     */
    public static Boolean sendUserProfile(Context context, UserClient user) {
        AtomicReference<Boolean> refAtomicBoolean = new AtomicReference<Boolean>(false);
        new ApiService(context).sendUserProfile(new SwitchingCallback(context, user, refAtomicBoolean, 1), user);
        return refAtomicBoolean.get();
    }

    public String getAliasName() {
        return aliasName;
    }

    public Integer getBirthYear() {
        return birthYear;
    }

    public String getCity() {
        return city;
    }

    public String getEducationalDegree() {
        return educationalDegree;
    }

    public Integer getJobTypeId() {
        return jobTypeId;
    }

    public Date getLastActivePlanExpiration() {
        return lastActivePlanExpiration;
    }

    public Boolean getMale() {
        return isMale;
    }

    public Boolean getMarried() {
        return isMarried;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Integer getPlanUsageLimit() {
        return planUsageLimit;
    }

    public String getProvince() {
        return province;
    }

    /**
     * Strings and Integers use a null-aware equals, where both null counts as equal and exactly
     * one null counts as different. With inRegistration true, introducerId and verifyPhone are
     * skipped.
     */
    public boolean isEqual(UserClient u, boolean inRegistration) {
        if (u == null) return false;
        if ((phoneNumber == null && u.phoneNumber != null) || (phoneNumber != null && u.phoneNumber == null) || phoneNumber != null && !phoneNumber.equals(u.phoneNumber))
            return false;
        if (!inRegistration && ((introducerId == null && u.introducerId != null) || (introducerId != null && u.introducerId == null) || introducerId != null && !introducerId.equals(u.introducerId)))
            return false;
        if ((city == null && u.city != null) || (city != null && u.city == null) || city != null && !city.equals(u.city))
            return false;
        if ((province == null && u.province != null) || (province != null && u.province == null) || province != null && !province.equals(u.province))
            return false;
        if ((aliasName == null && u.aliasName != null) || (aliasName != null && u.aliasName == null) || aliasName != null && !aliasName.equals(u.aliasName))
            return false;
        if ((educationalDegree == null && u.educationalDegree != null) || (educationalDegree != null && u.educationalDegree == null) || educationalDegree != null && !educationalDegree.equals(u.educationalDegree))
            return false;
        if (!inRegistration && verifyPhone != u.verifyPhone)
            return false;
        if (isMale != u.isMale)
            return false;
        if (isMarried != u.isMarried)
            return false;
        if ((birthYear == null && u.birthYear != null) || (birthYear != null && u.birthYear == null) || birthYear != null && !birthYear.equals(u.birthYear))
            return false;
        if ((jobTypeId == null && u.jobTypeId != null) || (jobTypeId != null && u.jobTypeId == null) || jobTypeId != null && !jobTypeId.equals(u.jobTypeId))
            return false;
        // For planUsageLimit, activeDate and lastActivePlanExpiration the null check is one-sided
        // during registration. With inRegistration true, this=null and u=5 passes, but this=5 and
        // u=null fails. Outside registration both directions fail.
        if (!inRegistration && planUsageLimit == null && u.planUsageLimit != null)
            return false;
        if (planUsageLimit != null && u.planUsageLimit == null || (planUsageLimit != null && !planUsageLimit.equals(u.planUsageLimit)))
            return false;
        if (!inRegistration && activeDate == null && u.activeDate != null)
            return false;
        if (activeDate != null && u.activeDate == null || (activeDate != null && !activeDate.equals(u.activeDate)))
            return false;
        if (!inRegistration && lastActivePlanExpiration == null && u.lastActivePlanExpiration != null)
            return false;
        if (lastActivePlanExpiration != null && u.lastActivePlanExpiration == null || (lastActivePlanExpiration != null && !lastActivePlanExpiration.equals(u.lastActivePlanExpiration)))
            return false;


        return true;
    }

    /**
     * Requires non-empty phone, alias and city, a non-null isMale, and a birthYear of at least
     * 1300. For example, 1299 or an unset year returns false.
     */
    public boolean isFillNecessaryInfo() {
        return (phoneNumber != null && phoneNumber.length() > 0 && aliasName != null && aliasName.length() > 0 && isMale != null && birthYear != null && birthYear >= 1300 && city != null && city.length() > 0);
    }

    /**
     * Writes the same "user" entry as savePersistedUserProfile but leaves "changeUserData" and any
     * AtomicReference untouched.
     */
    public void saveUserClient(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
        String jsonUser = new Gson().toJson(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("user", jsonUser);
        edit.apply();
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    /**
     * This setter, like setIsMale and setJobTypeId, takes a primitive, so it cannot clear the
     * field back to null. setMarried takes a Boolean and can.
     */
    public void setBirthYear(int birthYear) {
        this.birthYear = birthYear;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setEducationalDegree(String educationalDegree) {
        this.educationalDegree = educationalDegree;
    }

    public void setIntroducerId(String introducerId) {
        this.introducerId = introducerId;
    }

    public void setIsMale(boolean isMale) {
        this.isMale = isMale;
    }

    public void setJobTypeId(int jobTypeId) {
        this.jobTypeId = jobTypeId;
    }

    public void setMarried(Boolean married) {
        isMarried = married;
    }

    public void setProvince(String province) {
        this.province = province;
    }

}
