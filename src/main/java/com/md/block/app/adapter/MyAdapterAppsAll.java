package com.md.block.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.md.block.app.R;
import com.md.block.app.model.AppItem;

import java.util.List;

/**
 * Rows of the all-apps page. The checkbox only shows the lock state: it takes no tap, so a tap
 * anywhere on the row reaches the list's item click listener, which toggles and saves.
 */
public class MyAdapterAppsAll extends ArrayAdapter<AppItem> {

  private LayoutInflater inflater;

  public MyAdapterAppsAll(Context context, List<AppItem> items) {
    super(context, R.layout.row_app, items);
    this.inflater = LayoutInflater.from(context);
  }

  private class ViewHolder {
    CheckBox chk;
    ImageView ivIcon;
    TextView tvLabel;
    TextView tvPackageName;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {

    final AppItem appItem = getItem(position);
    ViewHolder holder;

    if (convertView == null) {
      convertView = inflater.inflate(R.layout.row_app, null);
      holder = new ViewHolder();
      holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
      holder.tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
      holder.tvPackageName = (TextView) convertView.findViewById(R.id.tv_paackage_name);
      holder.chk = (CheckBox) convertView.findViewById(R.id.cb_checked);
      holder.chk.setClickable(false);
      holder.chk.setFocusable(false);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    holder.ivIcon.setImageDrawable(appItem.getIcon());
    holder.tvLabel.setText(appItem.getLabel());
    holder.tvPackageName.setText(appItem.getPackageName());
    holder.chk.setChecked(appItem.isLocked());

    return convertView;
  }
}
