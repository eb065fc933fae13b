/*
 * A grid adapter that shows each playlist entry as a button labelled with its episode number and
 * highlights the position held in currentPlay. Tapping a button moves the highlight, redraws the
 * grid and passes the position to the registered listener, which the player activity uses to start
 * that episode.
 */
package com.elnoren.video.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.elnoren.video.R;
import com.elnoren.video.database.SSVideoPlayListBean;

import java.util.List;

public class AudioPlayerAdapter extends BaseAdapter {

	
	private Context context;
	private List<SSVideoPlayListBean> list;
	private LayoutInflater inflater;
	/**
	 * A zero-based list position, not an episode number. It starts at 1 until setCurrentPlay
	 * changes it.
	 */
	private int currentPlay = 1;
	public BtnClickListener btnClickListener;
	private int layoutResId;

	public AudioPlayerAdapter(Context context, List<SSVideoPlayListBean> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
		layoutResId = R.layout.audio_play_list_item;
	}

	public AudioPlayerAdapter(Context context, List<SSVideoPlayListBean> list, int layout) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
		layoutResId = layout;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		GridViewItem gridViewItem = null;
		// Rows are inflated once and then reused through the holder stored in the view's tag, so
		// every call must reset the background and label.
		if (convertView == null) {
			gridViewItem = new GridViewItem();
			convertView = inflater.inflate(layoutResId, null);
			gridViewItem.btnNum = (Button)convertView.findViewById(R.id.btnNum);
			convertView.setTag(gridViewItem);
		} else {
			gridViewItem = (GridViewItem)convertView.getTag();
		}
		if ( currentPlay == position) {
			gridViewItem.btnNum.setBackgroundResource(R.drawable.audio_item_selected);
		} else {// 未选中
			gridViewItem.btnNum.setBackgroundResource(R.drawable.audio_item_default);
		}
		SSVideoPlayListBean playListBean = list.get(position);
		// The bean's name must parse as an integer, otherwise parseInt throws
		// NumberFormatException.
		gridViewItem.btnNum.setText(String.format("第%d集", Integer.parseInt(playListBean.getStrVideoName())));
		gridViewItem.btnNum.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// With no listener set, a tap does nothing, not even moving the highlight.
				if (btnClickListener != null) {
					currentPlay = position;
					notifyDataSetChanged();
					btnClickListener.btnClick(position);
				}
			}
		});
		
		return convertView;
	}

	public class GridViewItem {
		public Button btnNum;
	}

	
	
	public int getCurrentPlay() {
		return currentPlay;
	}

	public void setCurrentPlay(int currentPlay) {
		this.currentPlay = currentPlay;
	}

	interface BtnClickListener {
		public abstract void btnClick(int position);
	}

	public BtnClickListener getBtnClickListener() {
		return btnClickListener;
	}

	public void setBtnClickListener(BtnClickListener btnClickListener) {
		this.btnClickListener = btnClickListener;
	}

}
