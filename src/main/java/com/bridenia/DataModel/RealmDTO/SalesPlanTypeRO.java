/*
 * Persists a sales plan type in Realm keyed by id and copies its eight fields between the record
 * and the plain SalesPlanType model. The record has getters but no setters, so the copying
 * constructor fixes its contents. getSalesPlanTypeObject then builds a fresh model with the same
 * values.
 */
package com.bridenia.DataModel.RealmDTO;

import com.bridenia.DataModel.ObjectModel.SalesPlanType;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class SalesPlanTypeRO extends RealmObject {
    @PrimaryKey
    private int id;
    private String salesPlanTypeName;
    private int price;
    private int discountAmount;
    private int durationByDays;
    /**
     * Unlike durationByDays, this is a fixed point in time; both are stored and copied without any
     * check against each other.
     */
    private Date expirationDate;
    private int usageServicesCount;
    private String description;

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

    public SalesPlanType getSalesPlanTypeObject() {
        SalesPlanType s = new SalesPlanType();
        s.setId(id);
        s.setSalesPlanTypeName(salesPlanTypeName);
        s.setPrice(price);
        s.setDiscountAmount(discountAmount);
        s.setDurationByDays(durationByDays);
        s.setExpirationDate(expirationDate);
        s.setUsageServicesCount(usageServicesCount);
        s.setDescription(description);
        return s;
    }

    public int getUsageServicesCount() {
        return usageServicesCount;
    }

    public SalesPlanTypeRO() {
    }

    /**
     * Copies every field with no validation, so a null name, description or expiration date is
     * stored as null and a negative price is kept.
     */
    public SalesPlanTypeRO(SalesPlanType sp) {
        id = sp.getId();
        salesPlanTypeName = sp.getSalesPlanTypeName();
        price = sp.getPrice();
        discountAmount = sp.getDiscountAmount();
        durationByDays = sp.getDurationByDays();
        expirationDate = sp.getExpirationDate();
        usageServicesCount = sp.getUsageServicesCount();
        description = sp.getDescription();

    }
}
