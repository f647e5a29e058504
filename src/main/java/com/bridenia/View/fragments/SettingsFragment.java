/*
 * Builds a settings screen whose rows open other activities, with an expandable support section
 * and an unread-message badge. onCreateView stores the view's context and calls loadLayout to
 * attach the click handlers. onResume recounts unread MessageRO rows each time the fragment
 * returns. Some handlers gate navigation behind MediaUtil.checkLoginAndProfile or a hasSignedUp
 * flag in the "com.bridenia_preferences" file, the same file the sales plan screen reads its
 * plan values from. Most navigations end with the request/dont_move transition.
 */
package com.bridenia.View.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bridenia.DataModel.RealmDTO.MessageRO;
import com.bridenia.R;
import com.bridenia.View.activities.AboutUsActivity;
import com.bridenia.View.activities.AppIntroActivity;
import com.bridenia.View.activities.InboxMessageActivity;
import com.bridenia.View.activities.LoginActivity;
import com.bridenia.View.activities.SalesPlanActivity;
import com.bridenia.View.activities.SendCommentActivity;
import com.bridenia.View.activities.SettingsActivity;
import com.bridenia.View.activities.UserProfileActivity;

import app.update.AppConfig;
import app.update.AppUtil;
import app.update.MediaUtil;

import io.realm.Realm;

public class SettingsFragment extends Fragment {

    /**
     * Set in onCreateView; the click handlers use it, so they depend on the view having been
     * created.
     */
    private Context context;

    public SettingsFragment() {
        // Required empty public constructor
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        context = view.getContext();
        loadLayout(view);
        return view;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onResume() {
        super.onResume();
        // Skips the badge update when no view exists.
        if (getView() != null) {
            TextView newMsgTv = getView().findViewById(R.id.new_msg_tv);
            try (Realm realm = Realm.getDefaultInstance()) {
                // Query the Realm database to retrieve the number of unread messages
                int unreadMessageCount = (int) realm.where(MessageRO.class)
                        .equalTo("check", false)  // filter messages where check is false
                        .count();
                // Update TextView
                newMsgTv.setText("" + unreadMessageCount);
                // Set visibility
                newMsgTv.setVisibility((unreadMessageCount > 0) ? View.VISIBLE : View.INVISIBLE);
            } catch (Exception e) {
                Log.e("SettingsFragment", "openFirstUnreadMessage: ", e);
                AppUtil.reportException(e);
            }
        }
    }

    private void loadLayout(View view) {
        view.findViewById(R.id.profile_container).setOnClickListener(this::handleLoginOrProfileClick);

        View sales_plan_layout = view.findViewById(R.id.sales_plan_layout);
        // The row is shown only when AppConfig.showSettingsButton is true, but its click listener
        // is attached either way.
        sales_plan_layout.setVisibility(AppConfig.showSettingsButton ? View.VISIBLE : View.GONE);
        sales_plan_layout.setOnClickListener(this::handleSalesPlanClick);
        // The handler bodies decide the target: inbox_layout opens SettingsActivity and
        // fab_comment opens InboxMessageActivity.
        view.findViewById(R.id.inbox_layout).setOnClickListener(this::handleSettingsClick);
        view.findViewById(R.id.fab_comment).setOnClickListener(this::handleInboxClick);
        View comment_option = view.findViewById(R.id.comment_option);
        comment_option.setOnClickListener(this::handleSendCommentClick);
        // showHelp_option opens Telegram and support_option opens WhatsApp, following the handlers
        // attached here.
        View telegram_option = view.findViewById(R.id.showHelp_option);
        telegram_option.setOnClickListener(this::handleTelegramClick);
        View whatsapp_option = view.findViewById(R.id.support_option);
        whatsapp_option.setOnClickListener(this::handleWhatsAppClick);
        ImageView support_img = view.findViewById(R.id.support_img);
        View support_layout = view.findViewById(R.id.support_layout);

        // The option views are captured here so each toggle reads their current visibility.
        support_layout.setOnClickListener(v -> handleToggleSection(
                comment_option,
                support_img,
                telegram_option,
                whatsapp_option,
                v
        ));

        // telegram_layout opens the app intro and account_name opens AboutUsActivity.
        view.findViewById(R.id.telegram_layout).setOnClickListener(this::handleAppIntroClick);
        view.findViewById(R.id.account_name).setOnClickListener(this::handleAboutUsClick);

    }

    // Expands or collapses the support options; the WhatsApp option is only toggled when a number is configured
    public void handleToggleSection(View comment_option, ImageView showMore_img, View telegram_option, View whatsapp_option, View clicked) {
        // comment_option's visibility is the only state read, so the other options are assumed to
        // match it. When expanded, the icon switches to ic_show_more and everything collapses.
        boolean isExpanded = comment_option.getVisibility() == View.VISIBLE;
        showMore_img.setImageResource(isExpanded ? R.drawable.ic_show_more : R.drawable.ic_show_less);
        if (isExpanded) {
            hideView(comment_option);
            hideView(telegram_option);
            // When the WhatsApp resource is blank or whitespace, that option is never toggled and
            // keeps whatever visibility its layout gives it.
            if (getResources().getString(R.string.support_whatsapp).trim().length() > 0) {
                hideView(whatsapp_option);
            }
        } else {
            showView(comment_option);
            showView(telegram_option);
            if (getResources().getString(R.string.support_whatsapp).trim().length() > 0) {
                showView(whatsapp_option);
            }

        }
    }

    // Basic click handlers as methods
    // 1. Open Sales Plan Activity
    void handleSalesPlanClick(View view) {
        // SalesPlanActivity opens only when the check returns true; this call passes true, while
        // the comment handler passes false.
        if (MediaUtil.checkLoginAndProfile(context, true)) {
            Intent salesPlanIntent = new Intent(getActivity(), SalesPlanActivity.class);
            startActivity(salesPlanIntent);
            requireActivity().overridePendingTransition(R.anim.request, R.anim.dont_move);
        }
    }

    // 2. Open Settings Activity
    void handleSettingsClick(View view) {
        Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(settingsIntent);
        requireActivity().overridePendingTransition(R.anim.request, R.anim.dont_move);
    }

    // 3. Open Inbox Message Activity
    void handleInboxClick(View view) {
        Intent msgIntent = new Intent(getActivity(), InboxMessageActivity.class);
        startActivity(msgIntent);
        requireActivity().overridePendingTransition(R.anim.request, R.anim.dont_move);
    }

    // 4. Open Send Comment Activity
    void handleSendCommentClick(View view) {
        if (MediaUtil.checkLoginAndProfile(context, false)) {
            Intent sendCommentIntent = new Intent(getActivity(), SendCommentActivity.class);
            startActivity(sendCommentIntent);
            requireActivity().overridePendingTransition(R.anim.request, R.anim.dont_move);
        }
    }

    // 5. Open Telegram
    void handleTelegramClick(View view) {
        String usernameWithAt = getResources().getString(R.string.support_telegram);
        // Takes the text after the first '@'. With no '@', indexOf returns -1, so the whole string
        // is used; for example "@abc" gives "abc".
        String username = usernameWithAt.substring(usernameWithAt.indexOf('@') + 1);
        Intent telegramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + username));

        // If no app can handle the tg: link, the failure is only logged and the user gets no
        // feedback.
        try {
            startActivity(telegramIntent);
        } catch (Exception e) {
            Log.e("SettingsFragment", "onCreate: ", e);
        }
    }

    // 6. Open WhatsApp
    void handleWhatsAppClick(View view) {
        String whatsappNumber = getResources().getString(R.string.support_whatsapp);
        // The resource value is appended to the URL unchanged.
        String url = "https://wa.me/" + whatsappNumber;
        Intent whatsappIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        try {
            startActivity(whatsappIntent);
        } catch (Exception e) {
            Log.e("SettingsFragment", "onCreate: ", e);
        }
    }

    // 8. Open App Intro
    void handleAppIntroClick(View view) {
        // Writes 0 to showViewIntroStatus before starting the intro; apply() saves asynchronously.
        // Unlike the other handlers, no transition animation follows.
        SharedPreferences prefs = requireActivity().getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("showViewIntroStatus", 0);
        editor.apply();
        Intent introIntent = new Intent(getActivity(), AppIntroActivity.class);
        startActivity(introIntent);
    }

    // 9. Open About Us Activity
    void handleAboutUsClick(View view) {
        Intent aboutUsIntent = new Intent(getActivity(), AboutUsActivity.class);
        startActivity(aboutUsIntent);
        requireActivity().overridePendingTransition(R.anim.request, R.anim.dont_move);
    }

    void handleLoginOrProfileClick(View view) {
        // The flag defaults to false when it is absent, so a user who has not signed up gets the
        // toast and LoginActivity.
        boolean hasSignedUp = context.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE)
                .getBoolean("hasSignedUp", false);
        if (hasSignedUp) {
            Intent userProfileIntent = new Intent(getActivity(), UserProfileActivity.class);
            startActivity(userProfileIntent);
            requireActivity().overridePendingTransition(R.anim.request, R.anim.dont_move);
        } else {
            Toast.makeText(context, "لطفاً برای دسترسی به این بخش ابتدا ثبت\u200cنام کنید", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
            requireActivity().overridePendingTransition(R.anim.request, R.anim.dont_move);
        }
    }

    // Animation methods
    public void hideView(View v) {
        // Fades the view to transparent and sets it GONE only when the animation ends;
        // translationY(0) leaves its position unchanged.
        v.animate().translationY(0).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(View.GONE);
            }
        });
    }

    public void showView(View v) {
        // The view must be VISIBLE at alpha 0 before the fade-in so it animates up from
        // transparent.
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0f);
        // Clearing the listener stops an earlier hideView end callback from setting GONE after
        // this fade-in has started.
        v.animate().alpha(1).setListener(null);
    }
}
