/*
 * Supplies the two login pages to a ViewPager2: position 0 builds a RegisterPhoneView and position
 * 1 a VerifyPhoneView, each created fresh when the pager asks. LoginActivity picks pages by these
 * indexes.
 */
package com.cyvotor.igo.javaclient.login;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.cyvotor.igo.javaclient.login.fragments.RegisterPhoneView;
import com.cyvotor.igo.javaclient.login.fragments.VerifyPhoneView;

class CustomPagerAdapter extends FragmentStateAdapter {

    /**
     * Must equal the number of positions createFragment handles.
     */
    private static int NUM_ITEMS = 2;

    public CustomPagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new RegisterPhoneView();
            case 1:
                return new VerifyPhoneView();
            default:
                return null;
        }
    }

    @Override
    public int getItemCount() {
        return NUM_ITEMS;
    }
}
