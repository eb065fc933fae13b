/*
 * Base class that loads one page of a play list on a background thread and hands the result back
 * through a Handler to a LoadPlayListListener. Subclasses supply makeUrl, which maps a page number
 * to a request URL, and loadPlayList, which fills the given list and returns the page info.
 */
package com.elnoren.video.player;

import android.os.Handler;
import android.os.Message;

import com.elnoren.video.database.SSVideoPlayListBean;
import com.elnoren.video.document.PageInfo;

import java.util.ArrayList;
import java.util.List;

abstract public class PlayListLoader {

	protected static final int PLAY_LIST_OK = 0;

	protected LoadPlayListThread loadThread;

	protected LoadPlayListListener loadPlayListListener;

	/**
	 * Bound to the thread that created the loader; arg1 carries the total pages, arg2 the current
	 * page and obj the filled list.
	 */
	protected Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == PLAY_LIST_OK && msg.obj != null && loadPlayListListener != null) {
				List<SSVideoPlayListBean> playList = (List<SSVideoPlayListBean>) msg.obj;
				loadPlayListListener.onPlayListOk(playList, msg.arg1, msg.arg2);
			}
		}
	};

	/**
	 * 传递的url为完整的url地址，直接请求，会自动把加载的数据添加到PlayList
	 */
	public void loadPlayListAsync(String url) {
		// Only flags the previous thread, which still finishes its load but then posts nothing, so
		// only the newest request reaches the listener.
		stopLoad();
		loadThread = new LoadPlayListThread(url);
		loadThread.start();
	}
	
	/**
	 * 传递的整数表示分页中的某一页
	 */
	public void loadPlayListAsync(int page) {
		String url = makeUrl(page);
		loadPlayListAsync(url);
	}
	
	protected abstract String makeUrl(int page);
	
	public void stopLoad() {
		if (loadThread != null) {
			loadThread.stop = true;
		}
	}
	
	protected abstract PageInfo loadPlayList(String url,
			List<SSVideoPlayListBean> playList);

	public LoadPlayListListener getLoadPlayListListener() {
		return loadPlayListListener;
	}

	public void setLoadPlayListListener(
			LoadPlayListListener loadPlayListListener) {
		this.loadPlayListListener = loadPlayListListener;
	}

	class LoadPlayListThread extends Thread {

		private String url;
		
		private boolean stop = false;

		public LoadPlayListThread(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			List<SSVideoPlayListBean> playList = new ArrayList<SSVideoPlayListBean>();
			PageInfo pageInfo = loadPlayList(url, playList);
			// Checked only after the load returns, so a stopped load still runs to completion.
			if (!stop) {
				Message msg = handler.obtainMessage(PLAY_LIST_OK,
						pageInfo.getTotalPage(), pageInfo.getCpage(), playList);
				handler.sendMessage(msg);
			}
		}

	}

	public interface LoadPlayListListener {
		void onPlayListOk(List<SSVideoPlayListBean> playList,int totalPage,int cpage);
	}
}
