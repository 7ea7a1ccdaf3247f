/*
 * Supplies a ViewPager with three ConstructorFragment pages. All three share one Constructor and
 * one ViewPager reference. Callers must assign constructor and viewPager before calling setItems,
 * because setItems copies the current field values into each new fragment. getItem and getCount
 * only read the list that setItems fills.
 */
package com.velrotia.darbukarhythms.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.velrotia.darbukarhythms.player.Constructor;
import com.velrotia.darbukarhythms.ui.ConstructorFragment;

import java.util.ArrayList;

public class AdapterConstructorPage extends FragmentPagerAdapter {
    private final ArrayList <ConstructorFragment> arrayList = new ArrayList<>();
    public Constructor constructor;
    public int fragment_position;
    public ViewPager viewPager;

    public AdapterConstructorPage(FragmentManager fm) {
        super(fm);
    }

    @Override
    public ConstructorFragment getItem(int position) {
        ConstructorFragment mpf = arrayList.get(position);
        return mpf;
    }
    @Override
    public int getCount() {
        return arrayList.size();
    }

    /**
     * Each call appends to the list rather than replacing it, so calling it twice yields six pages
     * with fragmentPosition values 0, 1, 2, 0, 1, 2.
     */
    public void setItems() {

        ConstructorFragment mpf0 = new ConstructorFragment();
        mpf0.viewPager = viewPager;
        mpf0.constructor = constructor;
        mpf0.fragmentPosition = 0;
        arrayList.add(mpf0);

        ConstructorFragment mpf1 = new ConstructorFragment();
        mpf1.viewPager = viewPager;
        mpf1.constructor = constructor;
        mpf1.fragmentPosition = 1;
        arrayList.add(mpf1);

        ConstructorFragment mpf2 = new ConstructorFragment();
        mpf2.viewPager = viewPager;
        mpf2.constructor = constructor;
        mpf2.fragmentPosition = 2;
        arrayList.add(mpf2);

    }

    /**
     * Returning POSITION_NONE for every page makes the ViewPager destroy and recreate its pages on
     * each notifyDataSetChanged call, instead of keeping the existing fragments.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
