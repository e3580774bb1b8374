/*
 * Serves ViewPager pages from a FragmentProvider, one per title, and keeps the fragments currently
 * attached in a position map that getFragmentAt reads. Because getItemPosition answers
 * POSITION_NONE, each notifyDataSetChanged drops and re-creates every page, which is how arguments
 * set later reach existing positions.
 */
package com.daltaren.dating.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public class FragmentAdapter extends FragmentStatePagerAdapter {

    private String[] titles;
    private FragmentProvider provider;
    private Bundle arguments;

    /**
     * Filled in instantiateItem and cleared in destroyItem, so getFragmentAt returns null for a
     * page not currently instantiated.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();

    public FragmentAdapter(Context context, FragmentManager fm, FragmentProvider provider, String[] titles) {
        super(fm);
        this.titles = titles;
        this.provider = provider;
    }

    public static abstract class FragmentProvider {
        public abstract Fragment createFragment(int position);
    }

    /**
     * Arguments given to every page getItem creates from now on.
     */
    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    public Fragment getFragmentAt(int pos) {
        return fragments.get(pos);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Parcelable saveState() {
        // Returning null saves no page state, so nothing is restored into the pages after the
        // pager is recreated.
        return null;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Fragment getItem(int position) {
        // The same Bundle instance is set on every page; a null fragment from the provider is
        // returned unchanged.
        Fragment fragment = provider.createFragment(position);
        if (fragment != null && arguments != null) {
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

}
