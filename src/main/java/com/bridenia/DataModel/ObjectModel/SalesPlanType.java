/*
 * Models a sales plan type: its name, description, expiry date, price, discount amount, duration
 * in days and usage count. The values are set through setters or read from JSON. The JSON
 * constructor copies each known key only when it is present. A partial object therefore yields a
 * plan that is partly filled, with 0 or null in the other fields.
 */
package com.bridenia.DataModel.ObjectModel;

import app.update.AppUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesPlanType {

    private int id;
    private String salesPlanTypeName;
    private String description;
    /**
     * Stays null when ExpirationDate is absent, so readers must allow for a plan with no expiry.
     */
    private Date expirationDate;
    /**
     * These amounts are plain ints read with getInt, so a fractional JSON number is truncated
     * toward zero; for example, 9.9 becomes 9.
     */
    private int price;
    private int discountAmount;
    private int durationByDays;
    private int usageServicesCount;

    public SalesPlanType() {
    }

    public String getDescription() {
        return description;
    }

    public int getDiscountAmount() {
        return discountAmount;
    }

    public int getDurationByDays() {
        return durationByDays;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public int getId() {
        return id;
    }

    public int getPrice() {
        return price;
    }

    public String getSalesPlanTypeName() {
        return salesPlanTypeName;
    }

    public int getUsageServicesCount() {
        return usageServicesCount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiscountAmount(int discountAmount) {
        this.discountAmount = discountAmount;
    }

    public void setDurationByDays(int durationByDays) {
        this.durationByDays = durationByDays;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setSalesPlanTypeName(String salesPlanTypeName) {
        this.salesPlanTypeName = salesPlanTypeName;
    }

    public void setUsageServicesCount(int usageServicesCount) {
        this.usageServicesCount = usageServicesCount;
    }

    /**
     * Reading stops at the first key whose value cannot be converted. The JSONException is
     * printed, and every key listed after it keeps its default.
     */
    public SalesPlanType(JSONObject objectGender) {
        try {
            if (objectGender.has("SalesPlanTypeId"))
                this.id = objectGender.getInt("SalesPlanTypeId");

            if (objectGender.has("SalesPlanTypeName"))
                this.salesPlanTypeName = objectGender.getString("SalesPlanTypeName");

            if (objectGender.has("Description"))
                this.description = objectGender.getString("Description");

            // The date text is passed to AppUtil.parseDate with a null pattern argument, whereas
            // Speaker passes an explicit pattern.
            if (objectGender.has("ExpirationDate"))
                this.expirationDate = AppUtil.parseDate(objectGender.getString("ExpirationDate"), null);

            if (objectGender.has("Price"))
                this.price = objectGender.getInt("Price");

            if (objectGender.has("DiscountAmount"))
                this.discountAmount = objectGender.getInt("DiscountAmount");

            if (objectGender.has("DurationByDays"))
                this.durationByDays = objectGender.getInt("DurationByDays");

            if (objectGender.has("UsageServicesCount"))
                this.usageServicesCount = objectGender.getInt("UsageServicesCount");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
