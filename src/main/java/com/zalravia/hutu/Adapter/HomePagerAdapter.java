/*
 * Supplies the three fixed pages of the home pager, creating a fragment for a position whenever
 * the FragmentPagerAdapter base asks for one.
 */
package com.zalravia.hutu.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.zalravia.hutu.Activity.FragmentBase;
import com.zalravia.hutu.Activity.FragmentDiscovery;
import com.zalravia.hutu.Activity.FragmentTopic;
import com.zalravia.hutu.Activity.FragmentTurf;

public class HomePagerAdapter extends FragmentPagerAdapter {

	public HomePagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	/**
	 * Empty override: the base class's detach step is skipped, so fragments that leave the pager's
	 * range stay attached in the fragment manager.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

	}

	@Override
	public Fragment getItem(int position) {
		FragmentBase fragment = null;
		// Positions 0 to 2 map to the discovery, topic and turf pages. Any other position returns
		// null, and getCount keeps the pager from asking for one.
		switch (position) {
			case 0:
				fragment = new FragmentDiscovery();
				break;
			case 1:
				fragment = FragmentTopic.newInstance("Topics");
				break;
			case 2:
				fragment = new FragmentTurf();
				break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return 3;
	}
}
