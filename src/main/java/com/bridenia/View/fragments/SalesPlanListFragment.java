/*
 * Shows the sales plans stored in Realm as colored cards, plus a summary of the user's remaining
 * plan credit read from shared preferences. onCreateView calls loadLayout, which binds the views
 * and draws everything once through updateCreditLayout. onResume and pull-to-refresh both fetch
 * credit through ApiService, save it with UserClient.saveUserCredits, and then call
 * updateCreditLayout again. updateCreditLayout clears options_layout and adds one card per plan
 * through AddPlanItem. Tapping a card either asks the user to complete their profile or requests a
 * payment link and opens it in an external viewer.
 */
package com.bridenia.View.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.card.MaterialCardView;
import com.bridenia.Api.ApiService;
import com.bridenia.Api.SwitchingCallback;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.DataModel.RealmDTO.SalesPlanTypeRO;
import com.bridenia.R;
import com.bridenia.View.activities.UserProfileActivity;

import com.google.android.material.snackbar.Snackbar;

import app.update.AppUtil;
import app.update.DigitNormalizer;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class SalesPlanListFragment extends Fragment {

    /**
     * Each row is a background/stroke color pair for one card. Plan i uses row i % 7, so the
     * eighth plan reuses the first pair.
     */
    private final String[][] colors = new String[][]{
            {"#ffc780", "#FF6D00"},
            {"#ff9e80", "#BF360C"},
            {"#faaec8", "#C51162"},
            {"#88cec8", "#00796B"},
            {"#70cef9", "#0288D1"},
            {"#8c62fe", "#6200EA"},
            {"#7086fe", "#1A237E"}
    };
    /**
     * These views are assigned in loadLayout and read by updateCreditLayout, so they are null
     * until onCreateView has run.
     */
    private TextView creditLbl1;
    private TextView creditLbl2;
    private TextView noCreditLbl;
    private LinearLayout options_layout;
    private View creditLayout;
    private ImageView giftBoxImg;

    public SalesPlanListFragment() {
        // Required empty public constructor
    }

    public static SalesPlanListFragment newInstance() {
        return new SalesPlanListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sales_plan_list, container, false);
        loadLayout(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Credit is fetched again every time the fragment resumes. Stored credit is saved and
        // redrawn only when the call reports success; on failure the values drawn earlier from
        // preferences stay on screen.
        new ApiService(getContext()).getUserCredit((success, response) -> {
            if (success) {
                UserClient.saveUserCredits(getContext(), response);
                updateCreditLayout();
            }
        });
    }

    /**
     * Runs from onCreateView and again on every refresh, rebinding the same view. The no-credit
     * placeholder is made visible here by default, and updateCreditLayout hides it only when an
     * active plan exists.
     */
    private void loadLayout(View view) {
        options_layout = view.findViewById(R.id.options_layout);
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadLayoutAndCredits();
            }
        });
        noCreditLbl = view.findViewById(R.id.no_credit_lbl);
        noCreditLbl.setTypeface(noCreditLbl.getTypeface(), Typeface.BOLD);

        giftBoxImg = view.findViewById(R.id.emoji);
        giftBoxImg.setVisibility(View.VISIBLE);
        noCreditLbl.setVisibility(View.VISIBLE);

        creditLbl1 = view.findViewById(R.id.credit_lbl1);
        creditLbl1.setTypeface(creditLbl1.getTypeface(), Typeface.BOLD);
        creditLbl1.setShadowLayer(6, 3, 3, Color.parseColor("#FF9E80"));

        TextView creditLbl3 = view.findViewById(R.id.credit_lbl3);
        creditLbl3.setTypeface(creditLbl3.getTypeface(), Typeface.BOLD);

        creditLbl2 = view.findViewById(R.id.credit_lbl2);
        creditLbl2.setTypeface(creditLbl2.getTypeface(), Typeface.BOLD);

        TextView creditInfo = view.findViewById(R.id.credit_info);
        creditInfo.setTypeface(creditInfo.getTypeface(), Typeface.BOLD);

        creditLayout = view.findViewById(R.id.credit_layout);

        // Draws plans and credit from stored data right away, before any network result arrives.
        updateCreditLayout();
        AppCompatTextView plansLbl = view.findViewById(R.id.plans_lbl);
        plansLbl.setTypeface(plansLbl.getTypeface(), Typeface.BOLD);
        // Stops the refresh spinner immediately; the credit request started by
        // reloadLayoutAndCredits finishes later in the background.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Plans are sorted by description descending, then by price ascending within equal
     * descriptions. The credit section is then shown only for an unexpired plan that has a nonzero
     * limit.
     */
    @SuppressLint("SetTextI18n")
    void updateCreditLayout() {

        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults queryResult = realm.where(SalesPlanTypeRO.class)
                    .sort(new String[]{"description", "price"},
                            new Sort[]{Sort.DESCENDING, Sort.ASCENDING})
                    .findAll();

            // Rebuild the plan list from the query result
            options_layout.removeAllViews();
            // A null entry is skipped but i still advances, so a card's color follows its position
            // in the query, not the number of cards drawn.
            for (int i = 0; i < queryResult.size(); i++) {
                if (queryResult.get(i) != null) {
                    // The cards go into options_layout, bound by loadLayout, so they are drawn on
                    // the first display too, while onCreateView has not yet returned the view.
                    AddPlanItem(options_layout, (SalesPlanTypeRO) queryResult.get(i), colors[i % colors.length]);
                }
            }
        } catch (Exception e) {
            // A failure while querying or building cards is logged and reported, and the credit
            // section below still runs.
            Log.e("SalesPlanListFragment", "loadLayout", e);
            AppUtil.reportException(e);
        }
        // The credit section starts hidden on every call and is made visible only on the
        // active-plan branch below.
        // A credit answer that arrives after the fragment was detached (its screen left) skips
        // this section, as requireContext() would throw.
        if (creditLayout != null && isAdded()) {
            creditLayout.setVisibility(View.GONE);
            SharedPreferences preferences = requireContext().getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
            int planLimit = preferences.getInt("PlanLimit", 0);
            long planExp = preferences.getLong("PlanExpiration", 0);
            long now = new Date().getTime();
            // Both preferences default to 0 when absent, which fails this check, so users without
            // a saved plan see only the placeholder.
            if (planExp > now && planLimit != 0) {
                giftBoxImg.setVisibility(View.GONE);
                noCreditLbl.setVisibility(View.GONE);
                creditLbl1.setText("" + planLimit);
                long timeDiff = planExp - now;
                // Example: timeDiff 216,000,000 ms (2.5 days) gives days 2 and hours 12, and the
                // label shows 3 days. A timeDiff of 5 hours gives days 0, so the hours branch
                // shows 5.
                long days = timeDiff / (24 * 60 * 60 * 1000);
                long hours = (timeDiff % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
                if (days > 0) {
                    creditLbl2.setText("سخنرانی تا حدود " + (days + 1) + " روز دیگر");
                } else {
                    creditLbl2.setText("سخنرانی تا حدود " + hours + " ساعت دیگر");
                }
                creditLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void AddPlanItem(View view, SalesPlanTypeRO salesPlanTypeRO, String[] colors) {
        LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        options_layout = view.findViewById(R.id.options_layout);

        if (salesPlanTypeRO != null && inflater != null) {

            // attachToRoot is false so the card gets the parent's layout params; it is added
            // explicitly at the end of this method.
            @SuppressLint("InflateParams")
            View optionView = inflater.inflate(R.layout.option_view, options_layout, false);

            MaterialCardView cardView = optionView.findViewById(R.id.condition_card_view);
            cardView.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(colors[0])));
            cardView.setStrokeColor(ColorStateList.valueOf(Color.parseColor(colors[1])));
            AppCompatTextView title = optionView.findViewById(R.id.title);
            title.setText(salesPlanTypeRO.getSalesPlanTypeName());
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            AppCompatTextView details = optionView.findViewById(R.id.details);
            details.setText(
                    "اعتبار دانلود " + salesPlanTypeRO.getUsageServicesCount() + " سخنرانی در طی " + salesPlanTypeRO.getDurationByDays() + " روز از لحظه خرید");

            AppCompatTextView priceTv = optionView.findViewById(R.id.price);

            // Format the price with ',' as grouping separator
            int price = salesPlanTypeRO.getPrice();
            // Forces US grouping with ',' so the result does not depend on the device locale; for
            // example 150000 formats as "150,000" before DigitNormalizer.normalize is applied.
            DecimalFormat priceFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
            DecimalFormatSymbols symbols = priceFormat.getDecimalFormatSymbols();
            symbols.setGroupingSeparator(',');
            priceFormat.setDecimalFormatSymbols(symbols);
            priceTv.setText(DigitNormalizer.normalize(priceFormat.format(price)));
            priceTv.setTypeface(priceTv.getTypeface(), Typeface.BOLD);
            // Captures the plain id so the click handler does not touch the Realm object after the
            // Realm instance is closed.
            int planId = salesPlanTypeRO.getId();
            optionView.setOnClickListener(v -> {
                // Handle click on the option view
                UserClient user = UserClient.getUserClient(getContext());
                // A missing user or incomplete required info blocks purchase and shows a snackbar
                // whose action opens UserProfileActivity.
                if (user == null || !user.isFillNecessaryInfo()) {
                    // Required profile information is missing, so ask for profile
                    // completion and provide an action to navigate to the profile activity.
                    Snackbar snackbar = Snackbar.make(view,
                            "لطفاً ابتدا مشخصات الزامی حساب کاربری خود را پر کنید", Snackbar.LENGTH_LONG);

                    String okText = "باشه";
                    snackbar.setAction(okText, actionView -> startActivity(new Intent(getContext(), UserProfileActivity.class)));
                    snackbar.show();

                } else {
                    // Request the payment link for the selected plan.
                    ProgressDialog progressBar = new ProgressDialog(getContext());
                    progressBar.setMessage("لطفاً چند لحظه تا ارتباط با درگاه بانکی صبر کنید...");
                    // The dialog cannot be dismissed by the user; it goes away only when the
                    // request callback runs.
                    progressBar.setCancelable(false);
                    progressBar.setInverseBackgroundForced(false);
                    progressBar.show();  // Show progress bar

                    ApiService apiService = new ApiService(getContext());
                    apiService.sendSalesPlanRequest(new SwitchingCallback(this, progressBar, view, 3), null, planId);
                }
            });

            // Add the optionView to the options_layout
            options_layout.addView(optionView);
        }
    }

    /** The answer to a plan's purchase request (SwitchingCallback's sales-plan kind). */
    public void handleSalesPlanResponse(ProgressDialog progressBar, View view, boolean success, JSONObject response) {
        // The dialog is hidden before branching, so it is dismissed on both the
        // success and failure paths.
        progressBar.hide();
        // All three conditions must hold; anything else, including success without
        // a "link" key, falls through to the error snackbar and report.
        if (response != null && success && response.has("link")) {
            // Open the payment gateway link
            try {
                // An exception from reading the link or from having no activity to
                // open it is logged and reported. The return still skips the error
                // snackbar.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.getString("link"))));
            } catch (Exception e) {
                Log.e("SalesPlanListFragment", "sendSalesPlanRequest", e);
                AppUtil.reportException(e);
            }
            return;
        }
        Snackbar.make(view, "خطا در برقراری ارتباط با درگاه بانکی", Snackbar.LENGTH_LONG).show();
        AppUtil.reportMessage("error in 'sendSalesPlanRequest' : "
                + (response != null ? response.toString() : "null"));
    }

    /**
     * Rebinds the views and redraws from stored data, then fetches fresh credit and redraws once
     * more on success. requireView() throws if the view has been destroyed.
     */
    void reloadLayoutAndCredits() {
        View view = requireView();
        // Call the method to reload the layout content
        loadLayout(view);
        // Call the method to reload the credits
        new ApiService(getContext()).getUserCredit((success, response) -> {
            if (success) {
                UserClient.saveUserCredits(getContext(), response);
                updateCreditLayout();
            }
        });
    }
}
