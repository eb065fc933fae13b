/*
 * Draws one grid cell per channel map, reading its icon resource and its title, and sets the
 * highlight behind the cell at selectedChannel. The caller picks a channel with setSelectedChannel
 * and must then have the grid rebind its cells for the highlight to move.
 */
package com.belvoro.capitallib.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoro.capitallib.R;

import java.util.List;
import java.util.Map;

/**
 * The search channels of the home screen's search panel, each {"icon", "title"}; the selected one
 * is shown on a highlight.
 */
public class SearchChannelAdapter extends BaseAdapter {

	private List<Map<String, Object>> items;
	private LayoutInflater inflater;
	/**
	 * Index of the highlighted channel; it is 0, the first channel, until set.
	 */
	private int selectedChannel;

	public SearchChannelAdapter(List<Map<String, Object>> items, Context context) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	public void setSelectedChannel(int selectedChannel) {
		// Only stores the index; nothing is redrawn until the grid binds its cells again, for
		// example after notifyDataSetChanged.
		this.selectedChannel = selectedChannel;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_channels_gride_item, null);
			listItemView = new ListItemView();
			listItemView.ivBackground = (ImageView) convertView.findViewById(R.id.ivSearchChannelBg);
			listItemView.ivIcon = (ImageView) convertView.findViewById(R.id.ivChannelsIcon);
			listItemView.tvTitle = (TextView) convertView.findViewById(R.id.tvChannelsTitle);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		Map<String, Object> item = items.get(position);
		// Each map must hold an Integer under "icon"; a missing one is null, and unboxing it
		// throws.
		listItemView.ivIcon.setImageResource((Integer) item.get("icon"));
		listItemView.tvTitle.setText((String) item.get("title"));
		// Resource 0 clears the image, so a recycled cell that was highlighted loses the highlight
		// when it is bound to another position.
		listItemView.ivBackground.setImageResource(position == selectedChannel
				? R.drawable.online_resource_search_channels_selected : 0);
		return convertView;
	}

	public final class ListItemView {
		public ImageView ivBackground;
		public ImageView ivIcon;
		public TextView tvTitle;
	}
}
