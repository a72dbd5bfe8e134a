/*
 * Shows the login and register screens as two swipeable tabs. The ViewPager gets its pages from
 * the nested adapter, and the TabLayout is linked to the pager, so it takes its titles from
 * getPageTitle and follows the swipes.
 */
package com.evnoto.mobile;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

public class LoginRegister extends AppCompatActivity {

    Fragment loginFragment;
    Fragment registerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_register);
        ViewPager viewPager = (ViewPager) findViewById(R.id.vpLoginRegister);
        viewPager.setAdapter(new LoginRegisterFragmentPagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tlLoginRegister);
        tabLayout.setupWithViewPager(viewPager);
    }

    public static class LoginRegisterFragmentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Titles are indexed by position and must stay in the same order as the cases in getItem.
         */
        private String tabTitles[] = new String[] {"Login", "Register"};
        public LoginRegisterFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The pager asks only for positions 0 and 1, which getItem maps to the login and
            // register fragments.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // A position outside 0 and 1 returns null.
            switch (position){
                case 0:
                    fragment = LoginFragment.newInstance();
                    break;
                case 1:
                    fragment = RegisterFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
