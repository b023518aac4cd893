package com.md.block.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.md.block.app.R;
import com.md.block.app.model.AppItem;

import java.util.List;

/**
 * Rows of the all-apps page, as MyAdapterAppsLocked draws them, but the checkbox only shows the lock
 * state: it takes no tap, so a tap anywhere on the row reaches the list's item click listener,
 * which toggles and saves.
 */
public class MyAdapterAppsAll extends MyAdapterAppsLocked {

  public MyAdapterAppsAll(Context context, List<AppItem> items) {
    super(context, items);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = super.getView(position, convertView, parent);
    View chk = row.findViewById(R.id.cb_checked);
    // Both are needed. A clickable or focusable child takes the tap from the ListView row, and the
    // item click listener would never fire.
    chk.setClickable(false);
    chk.setFocusable(false);
    return row;
  }
}
