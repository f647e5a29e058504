/*
 * Builds a custom action bar view for any BaseActivity and holds small display helpers:
 * dp-to-pixel conversion, turning any drawable into a bitmap, and a reflective lookup of the
 * running activity. setupToolbar inflates the toolbar layout and sets its title, font, button
 * visibility and click listeners, using three inputs: whether the caller is exactly MainActivity,
 * whether MediaUtil reports a signed-up user, and whether MainActivity's active fragment is the
 * advanced search screen. Only then does it install the view on the action bar.
 */
package app.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.bridenia.R;
import com.bridenia.View.activities.BaseActivity;
import com.bridenia.View.activities.BaseClickListener;
import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.fragments.AdvancedSearchFragment;

import java.lang.reflect.Field;
import java.util.AbstractCollection;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public abstract class GraphicUtils {

    public static final int ZERO = 0;

    static {
        // Collection of the hexadecimal digit characters
        AbstractCollection hexDigits = new CharCollection();
        hexDigits.add('0');
        hexDigits.add('1');
        hexDigits.add('2');
        hexDigits.add('3');
        hexDigits.add('4');
        hexDigits.add('5');
        hexDigits.add('6');
        hexDigits.add('7');
        hexDigits.add('8');
        hexDigits.add('9');
        hexDigits.add('a');
        hexDigits.add('b');
        hexDigits.add('c');
        hexDigits.add('d');
        hexDigits.add('e');
        hexDigits.add('f');
    }

    /**
     * Toolbar creation
     */
    public static void setupToolbar(BaseActivity activity, String title) {
        // A null activity or a missing support action bar makes the whole setup a silent no-op, so
        // the screen keeps whatever bar it already had.
        if (activity == null) return;
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) return;

        LayoutInflater inflater = LayoutInflater.from(activity);
        // The layout is inflated with no parent, so it gets no layout params from its root; the
        // next line supplies full-width, wrap-height params.
        View customNav = inflater.inflate(R.layout.toolbar_home, null);
        customNav.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView tv_title = customNav.findViewById(R.id.tv_title);
        // The title falls back in order: the given title, then the action bar's current title if
        // it is non-empty, then a string resource.
        if (title == null || title.isEmpty()) {
            if (actionBar.getTitle() != null && actionBar.getTitle().length() > 0){
                tv_title.setText(actionBar.getTitle());
            }else {
                tv_title.setText(activity.getApplicationContext().getResources().getText(R.string.switchService_enabled));
            }
        } else {
            tv_title.setText(title);
        }
        tv_title.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Samim-FD.ttf"), Typeface.BOLD);
        // All MainActivity checks here compare the exact runtime class, so a subclass of
        // MainActivity gets the non-main layout: a smaller title size, a visible first button, and
        // no sign-up-dependent buttons.
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(activity.getClass() == MainActivity.class ? R.dimen.title_text_size_big : R.dimen.title_text_size));

        View imageButton1 = customNav.findViewById(R.id.imageButton1);
        imageButton1.setVisibility(activity.getClass() == MainActivity.class ? View.GONE : View.VISIBLE);
        imageButton1.setOnClickListener(new BaseClickListener(activity, 1));

        View imageButton2 = customNav.findViewById(R.id.imageButton2);
        // Buttons 2 and 3 depend on opposite values of isSignedUp, so on MainActivity exactly one
        // of them shows. Each button gets a BaseClickListener with its own code, 1 to 5.
        imageButton2.setVisibility(activity.getClass() == MainActivity.class && !MediaUtil.isSignedUp(activity) ? View.VISIBLE : View.GONE);
        imageButton2.setOnClickListener(new BaseClickListener(activity, 2));

        View imageButton3 = customNav.findViewById(R.id.imageButton3);
        imageButton3.setVisibility(activity.getClass() == MainActivity.class && MediaUtil.isSignedUp(activity) ? View.VISIBLE : View.GONE);
        imageButton3.setOnClickListener(new BaseClickListener(activity, 3));

        View searchCallButton = customNav.findViewById(R.id.searchCallButton);
        searchCallButton.setVisibility(View.GONE);
        if (activity.getClass() == MainActivity.class && MainActivity.getInstance() != null && MainActivity.getInstance().activeFrag instanceof AdvancedSearchFragment) {
            // The cast needs the title's parent in toolbar_home to be a LinearLayout. The weight
            // is 8 when the search button takes a share of the row, and 9 otherwise.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv_title.getLayoutParams();
            params.weight = 8;
            tv_title.setLayoutParams(params);
            searchCallButton.setVisibility(View.VISIBLE);
            searchCallButton.setOnClickListener(new BaseClickListener(activity, 4));
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv_title.getLayoutParams();
            params.weight = 9;
            tv_title.setLayoutParams(params);
        }

        RelativeLayout buyPlanLayout = customNav.findViewById(R.id.buyPlanLayout);
        // The plan layout shows only on MainActivity, for a signed-up user, and only while
        // AppConfig.subscriptionEnabled is set.
        buyPlanLayout.setVisibility(activity.getClass() == MainActivity.class && MediaUtil.isSignedUp(activity) && AppConfig.subscriptionEnabled ? View.VISIBLE : View.GONE);
        buyPlanLayout.setOnClickListener(new BaseClickListener(activity, 5));

        View tv_tutorial = customNav.findViewById(R.id.tv_tutorial);
        tv_tutorial.setVisibility(activity.getClass() == MainActivity.class && !MediaUtil.isSignedUp(activity) ? View.VISIBLE : View.GONE);

        // The count comes from the app's private preferences under "PlanLimit" and defaults to 0
        // when nothing has been stored.
        int daysLeft = activity.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE).getInt("PlanLimit", 0);
        TextView planDescTV = customNav.findViewById(R.id.planDescTV);
        // Adding "" turns the int into text, because TextView.setText(int) would read the number
        // as a string resource id.
        planDescTV.setText(daysLeft + "");

        // Custom view display is enabled and the built-in title hidden before the view is set, so
        // the bar never shows both titles.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(customNav);
    }

    /**
     * Converts a DP to PIXEL
     */
    public static int dpToPx(int dp) {
        // The density comes from system resources, not the activity, and the cast truncates: at
        // density 2.75, 10 dp gives 27.5, which becomes 27.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable returns the bitmap it already holds instead of drawing a new one.
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            // The bitmap takes the drawable's intrinsic size; a drawable without one reports -1,
            // so that side falls back to a single pixel.
            bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bounds must match the canvas, or the drawable draws at whatever bounds it last
            // had.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    @SuppressLint("PrivateApi")
    public static Activity getTopForegroundActivity() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            if (activities != null) {
                for (Object activityRecord : activities.values()) {
                    Class activityRecordClass = activityRecord.getClass();
                    Field pausedField = activityRecordClass.getDeclaredField("paused");
                    pausedField.setAccessible(true);
                    if (!pausedField.getBoolean(activityRecord)) {
                        Field activityField = activityRecordClass.getDeclaredField("activity");
                        activityField.setAccessible(true);
                        return (Activity) activityField.get(activityRecord);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("UtilGraphic", "getTopForegroundActivity: ", e);
            AppUtil.reportException(e);
        }
        return null;
    }
}
