/*
 * Keeps the views in the given vector: each page is added to the container when instantiated and
 * removed when destroyed, the view itself serving as the page key.
 */
package com.md.block.app.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

/**
 * Pages over the views it is given, in their order.
 */
public class MyPagerAdapter extends PagerAdapter {

  private Vector<View> pages;

  public MyPagerAdapter(Context context, Vector<View> pages) {
    this.pages = pages;
  }

  @Override
  public int getCount() {
    return pages.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // Holds because instantiateItem returns the page view itself.
    return view == object;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View page = pages.get(position);
    container.addView(page);
    return page;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }
}
