/*
 * List adapter for locked apps; each row shows the icon, label and package name with a checkbox.
 * Clicking the checkbox saves the item's locked state through AppRepository and then asks
 * MainActivity to remove the row. Rows are reused through a ViewHolder kept in the view tag. The
 * current AppItem rides on the checkbox tag, so the one click listener set at inflation acts on
 * whatever item the row shows now.
 */
package com.md.block.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.md.block.app.MainActivity;
import com.md.block.app.R;
import com.md.block.app.model.AppItem;
import com.md.block.app.model.AppRepository;

import java.util.List;

public class MyAdapterAppsLocked extends ArrayAdapter<AppItem> {

  private Context context;
  private LayoutInflater inflater;
  private List<AppItem> appItems;

  public MyAdapterAppsLocked(Context context, List<AppItem> items) {
    super(context, R.layout.row_app, items);
    this.context = context;
    this.appItems = items;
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
      // A new row is built only when no recycled view is offered.
      convertView = inflater.inflate(R.layout.row_app, null);
      holder = new ViewHolder();
      holder.ivIcon = convertView.findViewById(R.id.iv_icon);
      holder.tvLabel = convertView.findViewById(R.id.tv_label);
      holder.tvPackageName = convertView.findViewById(R.id.tv_paackage_name);
      holder.chk = convertView.findViewById(R.id.cb_checked);
      // Added once per inflated row; the item comes from the tag at click time, not from this
      // call's position.
      holder.chk.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          CheckBox cb = (CheckBox) v;
          AppItem appItem = (AppItem) cb.getTag();
          appItem.setLocked(cb.isChecked());
          // Saves both checked and unchecked states before the row is removed.
          AppRepository.updateInsertItem(context, appItem);

          // the row view may be recycled, so look up the item's current position
          ((MainActivity) context).onRemoveLockedItem(getPosition(appItem));
        }
      });
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    // Refreshed on every bind, so a recycled row's listener targets the new item.
    holder.chk.setTag(appItem);
    holder.ivIcon.setImageDrawable(appItem.getIcon());
    holder.tvLabel.setText(appItem.getLabel());
    holder.tvPackageName.setText(appItem.getPackageName());
    // The check state is set after the tag, from the item's locked flag.
    holder.chk.setChecked(appItem.isLocked());

    convertView.setTag(holder);

    return convertView;
  }
}
