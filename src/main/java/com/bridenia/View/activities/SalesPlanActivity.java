/*
 * Plans and purchases: three tabs in a ViewPager2, the plans on sale with the user's credit, the
 * plans the user bought, and the user's download history.
 */
package com.bridenia.View.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.bridenia.R;
import com.bridenia.View.fragments.DownloadHistoryFragment;
import com.bridenia.View.fragments.SalesPlanListFragment;
import com.bridenia.View.fragments.SoldPlansHistoryFragment;

public class SalesPlanActivity extends BaseActivity {

    /**
     * The order of these titles sets the tab count, because getItemCount returns this array's
     * length, and it sets the title for each position. It has to stay in step with the switch in
     * createFragment, which maps positions 0 and 1 and sends every other position to the download
     * history.
     */
    private static final int[] TAB_TITLES = {R.string.sales_plan_tab_plans,
            R.string.sales_plan_tab_sold, R.string.sales_plan_tab_downloads};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_plan);
        setActionBarTitle(getString(R.string.sales_plan_title));

        ViewPager2 viewPager = findViewById(R.id.sales_plan_pager);
        // FragmentStateAdapter(this) ties the fragments to this activity's lifecycle. It asks
        // createFragment for a position only when that page is needed and may ask again after
        // dropping a page, so each call builds a new instance.
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0:
                        return SalesPlanListFragment.newInstance();
                    case 1:
                        return SoldPlansHistoryFragment.newInstance();
                    default:
                        return DownloadHistoryFragment.newInstance();
                }
            }

            @Override
            public int getItemCount() {
                return TAB_TITLES.length;
            }
        });
        TabLayout tabLayout = findViewById(R.id.sales_plan_tabs);
        // attach has to come after setAdapter, because the mediator makes one tab per adapter item
        // at attach time. It passes each tab position to onConfigureTab, which indexes TAB_TITLES,
        // so a position past the array's end would throw.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> onConfigureTab(this, tab, position)).attach();
    }

    /**
     * Gives each tab its title.
     */
    public static void onConfigureTab(SalesPlanActivity activity, TabLayout.Tab tab, int position) {
        tab.setText(activity.getString(TAB_TITLES[position]));
    }
}
