/*
 * Builds a two-tab pager screen in which the TabLayout and ViewPager drive each other. The static
 * PagerAdapter supplies fragment_riazi at position 0 and fragment_olum at position 1 through the
 * child fragment manager. Each tab gets a custom TextView label in the light typeface, the tabs
 * are laid out right-to-left, and the pager opens on the second page.
 */
package ngo82.ir.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

import ngo82.ir.R;

import static ngo82.ir.G.tf;
import static ngo82.ir.G.tf_Light;

public class fragment_contents_page extends Fragment {
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content_page, container, false);
        TextView app_bar_title = view.findViewById(R.id.app_bar_title);
        app_bar_title.setTypeface(tf);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());

        final ViewPager viewPager = view.findViewById(R.id.viewpager);
        // The tab count is read after the two addTab calls, so the adapter reports 2 pages. Using
        // the child fragment manager keeps the page fragments scoped to this fragment rather than
        // to the activity.
        final PagerAdapter adapter = new PagerAdapter
                (getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // setupWithViewPager rebuilds the tab list from the adapter. That is why the custom labels
        // are attached afterwards through getTabAt instead of to the tabs created above.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        TextView riazi = new TextView(getContext());
        // Label for position 0, the tab backed by fragment_riazi.
        riazi.setText("\u0631\u06cc\u0627\u0636\u06cc");
        riazi.setTypeface(tf_Light);
        riazi.setTextColor(Color.parseColor("#ffffff"));
        riazi.setGravity(Gravity.CENTER);
        riazi.setTextSize(13);

        riazi.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                ,ViewGroup.LayoutParams.WRAP_CONTENT));
        TabLayout.Tab tab1 = tabLayout.getTabAt(0);
        Objects.requireNonNull(tab1).setCustomView(riazi);

        TextView olum = new TextView(getContext());
        // Label for position 1, the tab backed by fragment_olum.
        olum.setText("\u0639\u0644\u0648\u0645 \u062a\u062c\u0631\u0628\u06cc");
        olum.setTypeface(tf_Light);
        olum.setTextSize(13);
        olum.setGravity(Gravity.CENTER);
        olum.setTextColor(Color.parseColor("#ffffff"));
        olum.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                ,ViewGroup.LayoutParams.WRAP_CONTENT));
        TabLayout.Tab tab2 = tabLayout.getTabAt(1);
        Objects.requireNonNull(tab2).setCustomView(olum);

        // Swiping the pager moves the tab indicator, and the listener below moves the pager when a
        // tab is tapped, so the two stay in step in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only selection needs handling; unselect and reselect leave the pager where it
                // is.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Starts on position 1, the fragment_olum page, rather than on the first tab.
        viewPager.setCurrentItem(1);
        return view;
    }


    /**
     * FragmentStatePagerAdapter may destroy pages that are off screen and ask for them again
     * later, so getItem builds a new fragment on every call.
     */
    public static class PagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        public PagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new fragment_riazi();
                case 1:
                    return new fragment_olum();
                default:
                    // Only positions 0 and 1 have a page and any other position yields null, so
                    // the count given to the constructor should stay at 2.
                    return null;
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }
}
