/*
 * Describes one entry of the app's layout, filled from a JSON object, and decides from its order,
 * start date and duration whether it should be shown now. The JSON constructor reads each field
 * only when its key is present, so absent keys leave nulls, except contentItemId and link, which
 * fall back to -1 and an empty string. isVisible holds the only logic: a negative order hides the
 * item, a missing start date shows it, otherwise it is shown inside a time window opening at the
 * start date.
 */
package com.bridenia.DataModel.ObjectModel;

import android.util.Log;

import app.update.AppUtil;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLayoutItem {
    private int id;
    private Integer layoutType;
    private String contentLabel;
    private Integer layoutContentType;
    private Integer contentItemId;
    private Integer order;
    private Date startDate;
    private Integer durationHours;//0 : till end of day //undefined : till end of day
    private String link;

    public AppLayoutItem() {
    }

    /**
     * A JSONException stops parsing at the failing key, so later fields keep their defaults; the
     * error is logged and reported rather than thrown.
     */
    public AppLayoutItem(JSONObject jsonObject) {
        try {
            if (jsonObject.has("AppLayoutItemId")) {
                id = jsonObject.getInt("AppLayoutItemId");
            }
            if (jsonObject.has("LayoutType")) {
                layoutType = jsonObject.getInt("LayoutType");
            }
            if (jsonObject.has("ContentLabel")) {
                contentLabel = jsonObject.getString("ContentLabel");
            }
            if (jsonObject.has("LayoutContentType")) {
                layoutContentType = jsonObject.getInt("LayoutContentType");
            }
            if (jsonObject.has("ContentItemId")) {
                contentItemId = jsonObject.getInt("ContentItemId");
            } else {
                contentItemId = -1;
            }
            if (jsonObject.has("Order")) {
                order = jsonObject.getInt("Order");
            }
            if (jsonObject.has("StartDate")) {
                startDate = AppUtil.parseDate(jsonObject.getString("StartDate"), "yyyy-MM-dd'T'HH:mm:ssZ");
            }
            if (jsonObject.has("DurationHours")) {
                durationHours = jsonObject.getInt("DurationHours");
            }
            if (jsonObject.has("Link")) {
                link = jsonObject.getString("Link");
            } else {
                link = "";
            }
        } catch (JSONException ex) {
            Log.e("AppLayoutItem", "load json: ", ex);

            AppUtil.reportException(ex);
        }
    }

    public Integer getContentItemId() {
        // Falls back to -1 when null was set through setContentItemId.
        return contentItemId == null ? -1 : contentItemId;
    }

    public String getContentLabel() {
        return contentLabel;
    }

    public Integer getDurationHours() {
        return durationHours;
    }

    public long getId() {
        return id;
    }

    public Integer getLayoutContentType() {
        return layoutContentType;
    }

    public Integer getLayoutType() {
        return layoutType;
    }

    public String getLink() {
        return link;
    }

    public Integer getOrder() {
        return order;
    }

    public Date getStartDate() {
        return startDate;
    }

    public boolean isVisible() {
        // order is unboxed here, so it must have been set; any negative order hides the item
        // whatever the dates.
        if (order < 0) {
            return false;
        }

        if (startDate == null) {
            return true;
        }

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        long durationMillis;
        // With no positive duration the window runs to midnight: a start at 22:30 gives
        // (24 - 22) * 3600000 - 30 * 60000 = 5,400,000 ms, which is 90 minutes.
        if (durationHours == null || durationHours <= 0) {
            durationMillis = (24 - hour) * 3600000L - minute * 60 * 1000;
        } else {
            durationMillis = durationHours * 3600000L;
        }

        // The start date is an absolute instant, so it is compared with the current clock as is.
        long startMillis = startDate.getTime();
        // Both ends of the window count as visible.
        if (startMillis <= System.currentTimeMillis() && startMillis + durationMillis >= System.currentTimeMillis()) {
            return true;
        }

        return false;
    }

    public void setContentItemId(Integer contentItemId) {
        this.contentItemId = contentItemId;
    }

    public void setContentLabel(String contentLabel) {
        this.contentLabel = contentLabel;
    }

    public void setDurationHours(Integer durationHours) {
        this.durationHours = durationHours;
    }

    /**
     * Narrows to int, so the high bits of a long id are dropped.
     */
    public void setId(long id) {
        this.id = (int) id;
    }

    public void setLayoutContentType(Integer layoutContentType) {
        this.layoutContentType = layoutContentType;
    }

    public void setLayoutType(Integer layoutType) {
        this.layoutType = layoutType;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setId(int id) {
        this.id = id;
    }
}
