/*
 * Pager adapter with a single page whose fragment builds an EmoticonLayout of every pack from
 * EmoticonManager. The fragment passes itself to the layout as its listener and forwards each
 * delete or emoticon click to the listener the adapter injects.
 */
package com.dallevex.sylavio.activity.emoticon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The emoticon panel of an input box: one page holding an EmoticonLayout with every pack.
 */
public class EmoticonPagerAdapter extends FragmentPagerAdapter {
	private EmoticonLayout.OnEmoticonListener listener;

	public EmoticonPagerAdapter(FragmentManager fm, EmoticonLayout.OnEmoticonListener listener) {
		super(fm);
		this.listener = listener;
	}

	@Override
	public Fragment getItem(int position) {
		return new EmoticonFragment();
	}

	@Override
	public int getCount() {
		// Always one page; all packs share it.
		return 1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A fragment restored by the manager is reused without getItem, so the listener is set here.
		Object fragment = super.instantiateItem(container, position);
		((EmoticonFragment) fragment).listener = listener;
		return fragment;
	}

	public static class EmoticonFragment extends Fragment implements EmoticonLayout.OnEmoticonListener {
		/**
		 * Null until instantiateItem sets it; the forwarding methods below handle that case.
		 */
		EmoticonLayout.OnEmoticonListener listener;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			EmoticonLayout layout = new EmoticonLayout(getActivity());
			// The fragment, not the outer listener, is passed in, so the listener can be set or
			// replaced after the layout is built.
			layout.setEmoticons(EmoticonManager.getPacks(), this);
			return layout;
		}

		@Override
		public boolean onDeleteClick(boolean deleteMode) {
			// With no listener yet, a delete click reports false.
			return listener != null && listener.onDeleteClick(deleteMode);
		}

		@Override
		public void onEmoticonClick(EmoticonGroup emoticonGroup, EmoticonItem emoticonItem) {
			if (listener != null) {
				listener.onEmoticonClick(emoticonGroup, emoticonItem);
			}
		}
	}
}
