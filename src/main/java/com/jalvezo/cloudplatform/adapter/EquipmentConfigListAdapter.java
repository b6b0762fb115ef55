/*
 * Shows a list of device configuration entries as editable rows. Each row displays an entry's
 * name, key, mode, type and range as text, and its value in an edit field. Rows are recycled
 * through a holder kept in the row's tag. Edits flow straight back into the entry objects of the
 * list passed in, so the caller reads the edited values from that same list.
 */
package com.jalvezo.cloudplatform.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.EquipmentConfigJson;

import java.util.List;

public class EquipmentConfigListAdapter extends BaseAdapter{
	// 填充数据的list
	List<EquipmentConfigJson> configJsons;
	// 用来导入布局
	private LayoutInflater listContainer;

	public EquipmentConfigListAdapter(Context context, List<EquipmentConfigJson> configJsons) {
		this.configJsons = configJsons;
		listContainer = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {

		// A null list counts as empty, so the list shows no rows.
		if (configJsons == null) {
			return 0;
		} else {
			return configJsons.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return configJsons.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow the list order.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ListItemView listItemView;
		final EquipmentConfigJson config = configJsons.get(position);
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.listitem_config, null);
			listItemView = new ListItemView();

			// 获取控件对象
			listItemView.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			listItemView.tvKey = (TextView) convertView.findViewById(R.id.tv_key);
			listItemView.tvMode = (TextView) convertView.findViewById(R.id.tv_mode);
			listItemView.tvType = (TextView) convertView.findViewById(R.id.tv_type);
			listItemView.tvRange = (TextView) convertView.findViewById(R.id.tv_range);
			listItemView.tvValue = (EditText) convertView.findViewById(R.id.ed_value);
			
			// The watcher is attached only once, when the row view is first inflated. Recycled
			// views keep it, and it writes to the item in the field's tag.
			listItemView.tvValue.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				// Reads the item from the field's tag when the edit happens. The config captured
				// when the view was built would go on receiving edits after the view is recycled
				// for another row.
				@Override
				public void afterTextChanged(Editable arg0) {
					((EquipmentConfigJson) listItemView.tvValue.getTag()).setValue(listItemView.tvValue.getText().toString());
				}
			});
						
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// 设置数据
        listItemView.tvName.setText(config.getName());
        listItemView.tvKey.setText(config.getKey());
        listItemView.tvMode.setText(config.getMode());
        listItemView.tvType.setText(config.getType());
        listItemView.tvRange.setText(config.getRange());
        // The value field writes back to the item the row shows now, recycled or not.
        listItemView.tvValue.setTag(config);
        // The tag is set before this call because setText fires the watcher. In the other order,
        // the new row's text would be written into the item the recycled view showed before.
        listItemView.tvValue.setText(config.getValue());

        return convertView;
	}

	// ViewHolder
	private class ListItemView {
		TextView tvName;
		TextView tvKey;
		TextView tvMode;
		TextView tvType;
		TextView tvRange;
		EditText tvValue;
	}
}
