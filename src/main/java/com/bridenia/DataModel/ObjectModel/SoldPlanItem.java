/*
 * A read-only record of one sold plan, built from a compact JSON object. D gives the sale time,
 * Pay the amount, Plan the plan type name and Desc the bill number.
 */
package com.bridenia.DataModel.ObjectModel;

import app.update.AppUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SoldPlanItem {

    private String billNumber;
    private Long saleDate;
    private int paymentAmount;
    private String planTypeName;

    /**
     * Missing keys leave their fields at null or 0. A conversion failure is printed and reported,
     * and the keys after it are skipped.
     */
    public SoldPlanItem(JSONObject objectSubscriptionDiscount) {
        try {
            if (objectSubscriptionDiscount.has("D"))
                this.saleDate = objectSubscriptionDiscount.getLong("D");

            if (objectSubscriptionDiscount.has("Pay"))
                this.paymentAmount = objectSubscriptionDiscount.getInt("Pay");

            if (objectSubscriptionDiscount.has("Plan"))
                this.planTypeName = objectSubscriptionDiscount.getString("Plan");

            if (objectSubscriptionDiscount.has("Desc"))
                this.billNumber = objectSubscriptionDiscount.getString("Desc");

        } catch (JSONException e) {
            e.printStackTrace();
            AppUtil.reportException(e);
        }
    }

    public String getBillNumber() {
        return billNumber;
    }

    public int getPaymentAmount() {
        return paymentAmount;
    }

    public String getPlanTypeName() {
        return planTypeName;
    }

    /**
     * Wraps the stored long as a Date, read as milliseconds since the epoch. saleDate is unboxed
     * here, so the D key must have been present.
     */
    public Date getSalesDate() {
        return new Date(saleDate);
    }
}
