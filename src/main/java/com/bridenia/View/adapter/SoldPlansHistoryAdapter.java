/*
 * Shows a purchase history of sold plans from an array, one row per SoldPlanItem, with the plan
 * name, a localized sale date and a details button. Tapping the button calls onDetailsClicked,
 * which builds a dialog from the item's sale date, plan name, payment amount and bill number.
 * SoldPlanViewHolder is an inner class and reads the adapter's context to tint its sale icon, so
 * the adapter needs a usable context before any row is created.
 */
package com.bridenia.View.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.bridenia.DataModel.ObjectModel.SoldPlanItem;
import com.bridenia.R;

import app.update.DateUtils;
import app.update.DigitNormalizer;

public class SoldPlansHistoryAdapter extends RecyclerView.Adapter<SoldPlansHistoryAdapter.SoldPlanViewHolder> {

    private final static String TAG = "SoldPlansHistoryAdapter";

    private SoldPlanItem[] downloadItems;
    private Context context;

    public SoldPlansHistoryAdapter(Context context, SoldPlanItem[] downloadItems) {

        this.context = context;
        this.downloadItems = downloadItems;
    }

    @Override
    public SoldPlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sold_plan_history_item, parent, false);

        return new SoldPlanViewHolder(view);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(SoldPlanViewHolder holder, int position) {

        SoldPlanItem item = downloadItems[position];

        // A null item returns early, which leaves the row with its layout defaults and no click
        // handler.
        if (item == null || holder == null)
            return;

        // Alternate row background colors
        String bgColor = position % 2 == 0 ? "#ffffff" : "#f8f8f8";

        // Position 0 gets white, 1 gets the light grey, 2 gets white again, and so on, giving
        // striped rows.
        holder.layout.setBackgroundColor(Color.parseColor(bgColor));
        holder.label.setText(item.getPlanTypeName());
        // A missing sale date shows empty text. Otherwise the formatted date and time pass through
        // DigitNormalizer.localize before display.
        holder.date.setText(item.getSalesDate() == null ? "" : DigitNormalizer.localize(DateUtils.formatDateTime(item.getSalesDate())));
        // The lambda captures this row's item, so each button opens the details of its own
        // purchase.
        holder.detailsBtn.setOnClickListener(view -> onDetailsClicked(this, item, view));
    }

    // Shows the purchase details of a sold plan in a dialog
    public static void onDetailsClicked(SoldPlansHistoryAdapter adapter, SoldPlanItem item, View view) {

        // The dialog uses formatDate, which gives the date only, while the row uses
        // formatDateTime. The payment amount is appended as raw text followed by a currency word.
        String msg = "زمان خرید: " + DateUtils.formatDate(item.getSalesDate()) +
                "\nعنوان طرح: " + item.getPlanTypeName() +
                "\nهزینه (قیمت): " + item.getPaymentAmount() + " تومان" +
                "\nکد پیگیری تراکنش: " + item.getBillNumber();

        // Built from the adapter's context with 0 as the theme override, so the dialog takes its
        // theme from that context.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(adapter.context, 0);
        builder.setTitle("جزئیات بسته (اشتراک) دریافت شده")
                .setMessage(msg).setPositiveButton("باشه", null);
        builder.show();
    }

    @Override
    public int getItemCount() {

        // A null array counts as empty, so no row is bound.
        if (downloadItems == null)
            return 0;

        return downloadItems.length;
    }

    public class SoldPlanViewHolder extends RecyclerView.ViewHolder {

        TextView label;
        TextView date;
        ImageButton detailsBtn;
        View layout;

        public SoldPlanViewHolder(View v) {

            super(v);

            label = v.findViewById(R.id.sold_plan_item_label);
            date = v.findViewById(R.id.sold_plan_item_date);
            detailsBtn = v.findViewById(R.id.sold_plan_item_details_btn);
            layout = v.findViewById(R.id.sold_plan_item_content_layout);

            ImageView iconSale = v.findViewById(R.id.sold_plan_item_sale_img);
            iconSale.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iconSale.setImageResource(R.drawable.ic_sale);
            // SRC_IN keeps the icon's shape and fills it entirely with the primary color.
            iconSale.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }
    }
}
