/*
 * Binds each row map to device_list_item. Seven keys fill the row: device_icon, power_on and
 * device_state hold Integer drawable ids, and device_name, device_mac, set_temp and room_temp hold
 * Strings. A missing key or a wrong type fails in getView. The adapter keeps the caller's list
 * itself, so move reorders that same list, redraws, and passes it on.
 */
package com.beldaza.airConditioner.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldaza.airConditioner.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Shows MainActivity's device rows. A drag in DragListView moves a row here and hands the new
 * order to the OnResultInterface.
 */
public class DragListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Map<String, Object>> items;
	private OnResultInterface onResult;

	public DragListAdapter(Context context, ArrayList<Map<String, Object>> items,
			OnResultInterface onResult) {
		this.context = context;
		this.items = items;
		this.onResult = onResult;
	}

	/**
	 * Moves the row at from to the place of the row at to.
	 */
	public void move(int from, int to) {
		// Removing first shifts later rows up, so to is the final index. With rows A B C, move(0,
		// 2) gives B C A.
		items.add(to, items.remove(from));
		notifyDataSetChanged();
		// Runs after the redraw request and receives the reordered list itself, not a copy.
		onResult.saveResult(items);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so after a move an id follows the slot, not the device.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled convertView is reused as is; every field is set again below, so no old
			// row data remains.
			convertView = LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false);
		}
		Map<String, Object> item = items.get(position);
		((ImageView) convertView.findViewById(R.id.device_icon)).setImageResource((Integer) item.get("device_icon"));
		((TextView) convertView.findViewById(R.id.device_name)).setText((String) item.get("device_name"));
		((TextView) convertView.findViewById(R.id.tv_mac)).setText((String) item.get("device_mac"));
		((TextView) convertView.findViewById(R.id.set_temp)).setText((String) item.get("set_temp"));
		((TextView) convertView.findViewById(R.id.room_temp)).setText((String) item.get("room_temp"));
		((ImageView) convertView.findViewById(R.id.power_onoff)).setImageResource((Integer) item.get("power_on"));
		((ImageView) convertView.findViewById(R.id.state)).setImageResource((Integer) item.get("device_state"));
		return convertView;
	}
}
