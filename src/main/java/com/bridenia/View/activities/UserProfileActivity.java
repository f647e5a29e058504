/*
 * Shows the stored user profile in editable fields, checks the edits against the copy loaded at
 * start, and saves them locally and to the server when the user leaves. onCreate runs loadLayout
 * before loadData because loadData fills the views and reads jobIds, and loadLayout creates both.
 * There are two ways out. handleBackArrow saves without asking. onBackPressed asks first when
 * hasChange finds a difference, and the isBackManually flag lets a later onBackPressed call skip
 * that prompt. Click and dialog listeners are built with this activity and a kind number, and they
 * reach the private handlers through the public static on... methods.
 */
package com.bridenia.View.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.bridenia.Api.ApiService;
import com.bridenia.DataModel.ObjectModel.JobType;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.TrackListRO;
import com.bridenia.Notification.MyFirebaseMessagingService;
import com.bridenia.R;

import app.callback.DelegatingCallback;
import app.update.AppUtil;
import app.update.DigitNormalizer;
import app.update.MediaUtil;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserProfileActivity extends BaseActivity {

    private static final String TAG = "UserProfileActivity";
    private TextView header_text;
    private TextInputEditText alias_val, city_val, year_val;
    private RadioButton maleRd, femaleRd, singleRd, marriedRd;
    private AutoCompleteTextView jobDropdown, eduDropdown;
    /**
     * Maps each job name read from preferences to its id. It is built only in loadLayout when a
     * "jobs" entry is stored, and otherwise stays null.
     */
    private HashMap<String, Integer> jobIds;
    /**
     * The profile as it was when the page opened, or after the latest saveChanges. hasChange
     * compares the edits against it, and a null value always counts as changed.
     */
    private UserClient initUser;

    /**
     * Maps each education label shown in the dropdown to the code stored on UserClient. The keys
     * must match the educations array in loadLayout character for character. Otherwise a chosen
     * label is never saved and a stored code is never shown.
     */
    private HashMap<String, String> eduGrades = new HashMap<String, String>() {{
        put("فاقد مدرک تحصیلی", "NoEducation");
        put("دوره ابتدایی", "ElementarySchool");
        put("دوره متوسطه (سیکل)", "HighSchool");
        put("دیپلم", "DiplomaDegree");
        put("کاردانی", "TechnicianDegree");
        put("کارشناسی", "BachelorDegree");
        put("کارشناسی ارشد", "MasterDegree");
        put("دکترای تخصصی", "DoctoralDegree");
        put("پزشکی", "MedicineDoctor");
        put("حوزوی", "Hozavi");
    }};

    /**
     * Set just before a programmatic onBackPressed so that call closes without the save prompt.
     * onBackPressed resets it to false when it lets the page close.
     */
    boolean isBackManually = false;
    /**
     * Holds the value returned for the save prompt so that saveAndExit and exitWithoutSave can
     * call dismiss on it. Only onBackPressed assigns it.
     */
    AlertDialog alert;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setTitle("اطلاعات حساب کاربر");
        setContentView(R.layout.usr_profile_layout);
        // Must come before loadData, which needs the views and the jobIds map created here.
        loadLayout();
        loadData();
        ActionLogRO.AddOpenPageLog(5, "حساب کاربری");
    }

    @SuppressLint("SetTextI18n")
    private void loadData() {
        try {

            // If no stored profile exists, nothing is filled and the fields keep their layout
            // defaults.
            initUser = UserClient.getUserClient(this);
            if (initUser != null) {
                // With an alias, the header shows a title chosen by gender, the alias and the
                // phone number. Otherwise it shows a generic line with only the phone number.
                if(initUser.getAliasName()!= null && initUser.getAliasName().length() > 0)
                    header_text.setText((Boolean.TRUE.equals(initUser.getMale()) ? "آقای" : "خانم") + " " + initUser.getAliasName() + " (" + initUser.getPhoneNumber() + ")");
                else
                    header_text.setText("کاربر محترم با شماره همراه " + initUser.getPhoneNumber());
                header_text.setTypeface(header_text.getTypeface(), Typeface.BOLD);

                alias_val.setText(initUser.getAliasName());
                city_val.setText(initUser.getCity());
                // Only years strictly between 1200 and 1400 are shown. A stored 1365 fills the
                // field, while 0 or 1400 leaves it empty.
                if (initUser.getBirthYear() != null && initUser.getBirthYear() > 1200 && initUser.getBirthYear() < 1400)
                    year_val.setText(initUser.getBirthYear().toString());
                // A null or false flag checks the second button, so one button of each pair is
                // always checked.
                if (initUser.getMale() != null && initUser.getMale())
                    maleRd.setChecked(true);
                else
                    femaleRd.setChecked(true);

                if (initUser.getMarried() != null && initUser.getMarried())
                    marriedRd.setChecked(true);
                else
                    singleRd.setChecked(true);

                // Reverse lookup that scans the label→code pairs for the stored code. An unknown
                // code leaves the dropdown text unchanged.
                if (initUser.getEducationalDegree() != null) {
                    for (Map.Entry<String, String> entry : eduGrades.entrySet()) {
                        if (entry.getValue().equals(initUser.getEducationalDegree()))
                            eduDropdown.setText(entry.getKey());
                    }
                }
                // Same reverse lookup for the job id, this time over the names read from
                // preferences.
                if (initUser.getJobTypeId() != null && jobIds != null) {
                    for (Map.Entry<String, Integer> entry : jobIds.entrySet()) {
                        if (entry.getValue().equals(initUser.getJobTypeId()))
                            jobDropdown.setText(entry.getKey());
                    }
                }
            }
        }catch (Exception ex){
            // Any failure while filling is logged and reported, and the page stays open. Fields
            // filled before the failure keep their values.
            Log.e(TAG, "loadData: ", ex);
            AppUtil.reportException(ex);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void loadLayout() {

        header_text = findViewById(R.id.header_text);
        alias_val = findViewById(R.id.alias_val);
        city_val = findViewById(R.id.city_val);
        maleRd = findViewById(R.id.maleRd);
        femaleRd = findViewById(R.id.femaleRd);
        singleRd = findViewById(R.id.singleRd);
        marriedRd = findViewById(R.id.marriedRd);
        TextInputLayout year_layout = findViewById(R.id.year_layout);
        year_val = findViewById(R.id.year_val);
        year_val.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Accepts four-digit years from 1200 to 1399
                String sdfRegex = "1[23]\\d{2}";
                String p= DigitNormalizer.normalize(s.toString());
                // An empty field also fails the match, so clearing the year shows the error until
                // four matching digits are entered, for example 1370.
                if(!p.matches(sdfRegex)) {
                    year_layout.setError(DigitNormalizer.toErrorText("عدد وارد شده برای سال تولد صحیح نیست."));
                }else{
                    year_layout.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        Button exitButton = findViewById(R.id.exit_button);
        // Both buttons share UserProfileClickListener and differ only by kind, 0 and 1.
        exitButton.setOnClickListener(new UserProfileClickListener(this, 0));

        Button exitAccountButton = findViewById(R.id.exit_account_button);
        exitAccountButton.setOnClickListener(new UserProfileClickListener(this, 1));

        // The order of this array sets the order of the dropdown list.
        String[] educations = {"فاقد مدرک تحصیلی", "دوره ابتدایی", "دوره متوسطه (سیکل)", "دیپلم", "کاردانی", "کارشناسی", "کارشناسی ارشد", "دکترای تخصصی", "پزشکی", "حوزوی"};

        final ArrayAdapter<String> eduAdapter = new ArrayAdapter<>(this, R.layout.simple_dropdown_item_1line, educations);

        eduDropdown = findViewById(R.id.edu_dropdown);
        // With a threshold of 1, filtering starts after a single typed character.
        eduDropdown.setThreshold(1);
        eduDropdown.setAdapter(eduAdapter);
        // Runs on focus gain and loss alike. A non-empty text would narrow the list to matching
        // labels, so filter(null) restores every label before the list opens.
        eduDropdown.setOnFocusChangeListener((view, b) -> {
            if (!eduDropdown.getText().toString().equals(""))
                eduAdapter.getFilter().filter(null);
            eduDropdown.showDropDown();
        });
        // A touch does the same reset and returns false, so the view still handles the touch
        // itself.
        eduDropdown.setOnTouchListener((view, motionEvent) -> {
            if (!eduDropdown.getText().toString().equals(""))
                eduAdapter.getFilter().filter(null);
            return false;
        });

        // Stops the soft keyboard from opening on focus, so the field works as a pick-list.
        SetNotEditableTextView(eduDropdown);

        // The same preference file that logoff and handleProfileSent write to.
        SharedPreferences preferences = getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);

        // Without a stored job list, both jobDropdown and jobIds stay null, and fetchData checks
        // for that.
        if (preferences.contains("jobs")) {

            JobType[] jobTypes = new Gson().fromJson(preferences.getString("jobs", "[]"), JobType[].class);

            String[] jobs = new String[jobTypes.length];
            jobIds = new HashMap<>();

            for (int i = 0; i < jobTypes.length; i++) {

                jobs[i] = jobTypes[i].getJobTypeName();

                // If two jobs share a name, the later id wins, because put overwrites the earlier
                // entry.
                jobIds.put(jobTypes[i].getJobTypeName(), jobTypes[i].getJobTypeId());

            }

            final ArrayAdapter<String> jobAdapter = new ArrayAdapter<>(this, R.layout.simple_dropdown_item_1line, jobs);

            jobDropdown = findViewById(R.id.job_dropdown);
            jobDropdown.setThreshold(1);
            jobDropdown.setAdapter(jobAdapter);
            jobDropdown.setOnFocusChangeListener((view, b) -> {
                // With an empty job list there is nothing to show, so focus does nothing.
                if (jobs.length > 0) {
                    if (!jobDropdown.getText().toString().equals(""))
                        jobAdapter.getFilter().filter(null);
                    jobDropdown.showDropDown();
                }
            });
            jobDropdown.setOnTouchListener((view, motionEvent) -> {
                if (jobs.length > 0)
                    if (!jobDropdown.getText().toString().equals(""))
                        jobAdapter.getFilter().filter(null);
                return false;
            });

            SetNotEditableTextView(jobDropdown);
        }
    }

    public static void showLogoutConfirm(UserProfileActivity activity, View v) {
        activity.showLogoutDialog(v);
    }

    private static void SetNotEditableTextView(AutoCompleteTextView txv) {
        txv.setShowSoftInputOnFocus(false);
    }

    /**
     * Has the InputFilter.filter shape. An empty source, as a deletion passes, returns the
     * replaced span of dest so it is kept. Any inserted text returns "" and is dropped.
     */
    private static CharSequence filterEmptyInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (source.length() < 1)
            return dest.subSequence(dstart, dend);
        return "";
    }

    public static void onBackButtonClick(UserProfileActivity instance, View view) {
        instance.handleBackArrow(view);
    }

    /**
     * Saves without asking when something changed. It then sets isBackManually so that
     * onBackPressed closes the page without the prompt.
     */
    private void handleBackArrow(View view) {
        if(hasChange())
            saveChanges();
        isBackManually = true;
        onBackPressed();
    }

    public static void onLogoffConfirmed(UserProfileActivity instance, DialogInterface dialog, int id) {
        instance.logoffConfirmed(dialog, id);
    }

    private void logoffConfirmed(DialogInterface dialog, int id) {
        logoff();
    }

    public static void onProfileSent(UserProfileActivity instance, boolean isSuccessful, JSONObject json) {
        instance.handleProfileSent(isSuccessful, json);
    }

    public static void onSaveAndExitClick(UserProfileActivity instance, DialogInterface dialog, int id) {
        instance.saveAndExit(dialog, id);
    }

    public static void onExitWithoutSaveClick(UserProfileActivity instance, DialogInterface dialog, int id) {
        instance.exitWithoutSave(dialog, id);
    }

    private void showLogoutDialog(View v) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(UserProfileActivity.this, 0);
        builder.setTitle("خروج از حساب کاربری");
        builder.setMessage("با خروج از حساب کاربری دسترسی شما به محتوای این برنامه قطع می\u200cشود. آیا می\u200cخواهید ادامه دهید؟");
        // Only the confirming button is wired, to UserProfileDialogListener with kind 0.
        builder.setPositiveButton("بله", new UserProfileDialogListener(this, 0));
        builder.setNegativeButton("خیر", null);
        builder.show();
    }

    private void logoff() {
        // Runs MediaUtil.syncUserData before the stored user is cleared below.
        MediaUtil.syncUserData(this);
        // Set first so the onBackPressed at the end closes the page without asking to save.
        isBackManually = true;
        SharedPreferences preferences = getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Replaces the stored user with an empty JSON object and sets the sign-up and
        // changeUserData flags to false.
        editor.putString("user", "{}");
        editor.putBoolean("hasSignedUp", false);
        editor.putBoolean("changeUserData", false);
        editor.apply();
        // Deletes every action log and track list in one transaction, and try-with-resources
        // closes the Realm. A failure is only logged, so the preferences stay cleared and the page
        // still closes.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            realm.where(ActionLogRO.class).findAll().deleteAllFromRealm();
            realm.where(TrackListRO.class).findAll().deleteAllFromRealm();
            realm.commitTransaction();
        } catch (Exception ex) {
            Log.e(TAG, "exitAccountButton.setOnClickListener: ", ex);
            AppUtil.reportException(ex);
        }
        onBackPressed();
    }

    /**
     * Builds a fresh UserClient from the current fields and compares it with initUser using
     * isEqual with true.
     */
    public boolean hasChange(){
        UserClient newUser = fetchData();
        return (initUser == null || !initUser.isEqual(newUser, true));
    }

    @Override
    public void onBackPressed() {
        // With changes and no manual flag, the save prompt opens and the page stays open. Dialog
        // listeners with kinds 1 and 2 then lead to saveAndExit or exitWithoutSave.
        if(!isBackManually && hasChange()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(UserProfileActivity.this, 0);
            builder.setTitle("ذخیره سازی تغییرات");
            builder.setMessage("آیا مایل هستید تغییرات اطلاعات پروفایل شما ذخیره شوند؟");
            builder.setPositiveButton("بله", new UserProfileDialogListener(this, 1));
            builder.setNegativeButton("خیر", new UserProfileDialogListener(this, 2));
            alert = builder.show();
        }else{
            isBackManually = false;
            super.onBackPressed();
        }
    }

    private void saveAndExit(DialogInterface dialog, int id){
        saveChanges();
        alert.dismiss();
        // Calls super directly, because this class's onBackPressed would find hasChange true again
        // and reopen the prompt.
        super.onBackPressed();
    }

    private void exitWithoutSave(DialogInterface dialog, int id){
        alert.dismiss();
        // Calls super directly. Going through onBackPressed here would detect the unsaved edits
        // and ask again.
        super.onBackPressed();
    }

    private void handleProfileSent(boolean successful, JSONObject json) {
        // A failed upload sets changeUserData to true, and logoff sets it back to false. A
        // successful upload changes nothing here.
        if (!successful) {
            SharedPreferences preferences = getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("changeUserData", true);
            editor.apply();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The slide-out animation plays only when the activity is finishing, not when another
        // screen merely covers it.
        if (isFinishing()) {
            overridePendingTransition(R.anim.anim_dialog_to_left_disapear, R.anim.anim_dialog_from_left_disapear);
        }
    }

    private UserClient fetchData() {
        // Starts from a freshly read stored profile and overwrites only the fields on this page,
        // so every other field keeps its stored value.
        UserClient user = UserClient.getUserClient(this);
        if(user != null) {
            user.setAliasName(alias_val.getText().toString());
            user.setCity(city_val.getText().toString());
            String y = year_val.getText().toString();
            String p= DigitNormalizer.normalize(y);
            // An empty or invalid year, such as "99", keeps the stored year instead of clearing
            // it.
            if (p.matches("1[23]\\d{2}"))
                user.setBirthYear(Integer.parseInt(y));
            user.setIsMale(maleRd.isChecked());
            user.setMarried(marriedRd.isChecked());

            String eduSelected = eduDropdown.getText().toString();
            // Text that is not a key of eduGrades, such as an empty field, keeps the stored
            // degree.
            if(eduGrades.containsKey(eduSelected))
                user.setEducationalDegree(eduGrades.get(eduSelected));
            // The job dropdown is only set up when a job list is stored
            String jobSelected = jobDropdown != null ? jobDropdown.getText().toString() : "";
            // A name with a null id also keeps the stored job id.
            if (jobIds != null && jobIds.containsKey(jobSelected))
                if (jobIds.get(jobSelected) != null)
                    user.setJobTypeId(jobIds.get(jobSelected));
        }
        return user;
    }

    public void saveChanges() {
        try {
            UserClient user = fetchData();
            if (user != null) {
                user.saveUserClient(this);
                // Becoming the new baseline makes hasChange false until the fields are edited
                // again.
                initUser = user;
                ApiService apiService = new ApiService(this);
                apiService.sendUserProfile(new DelegatingCallback(this, 11), user);
            }
            // Runs even when no stored profile exists.
            MyFirebaseMessagingService.SendFcmToken(this, null, null);
        }catch (Exception ex){
            // Errors are logged and reported. Every caller shown still closes the page afterwards.
            Log.e(TAG, "saveChanges: ", ex);
            AppUtil.reportException(ex);
        }
    }
}
