package com.sylavio.app.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * FragmentStatePagerAdapter that remembers the fragment shown at each position; a page the pager
 * drops is removed, so a page made again comes from getItem.
 */
public abstract class TabPagerAdapter extends FragmentStatePagerAdapter {

	private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();

	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		fragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		fragments.remove(position);
		super.destroyItem(container, position, object);
	}

	/**
	 * The fragment at position, or null while the pager has not created it.
	 */
	public Fragment getFragment(int position) {
		return fragments.get(position);
	}
}
