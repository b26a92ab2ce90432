/*
 * Supplies a fragment pager with pages and their tab titles, both handed over together through
 * notifyDataSetChanged(menu, list). Titles and fragments are matched by index, so the title list
 * must be at least as long as the fragment list. The page count follows the fragment list only.
 */
package com.fenrinix.autorescue.driver.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.android.app.page.BaseFragment;
import com.android.utils.ListUtils;

import java.util.List;

public class FragmentAdapter extends FragmentPagerAdapter {

	private List<BaseFragment> list;
	private List<String> menuList;

	public FragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	public void notifyDataSetChanged(List<String> menu, List<BaseFragment> list) {
		this.menuList = menu;
		this.list = list;
		notifyDataSetChanged();
	}
	

	/**
	 * 这个方法用来显示tab上面的名字
	 */
	@Override
	public CharSequence getPageTitle(int position) {
		return menuList.get(position);
	}
	

	@Override
	public Fragment getItem(int position) {
		return list.get(position);
	}
	
	@Override
	public int getCount() {
		return ListUtils.getSize(list);
	}

}
