package com.belvoro.capitallib.ui;

import android.content.Intent;

/**
 * MainActivity的主子Activity
 * 附带前进后退功能的Activity
 */
public interface IHostActivity {
	/**
	 * 用于启动主子activity（仍然在本tab）
	 * 不需要addTab的存在于一个tab中的子activity
	 * @param id 标示性name
	 * @param intent activity
	 */
	void switchActivity(String id, Intent intent);
	
	/**
	 * 返回主activity
	 */
	void back();

	/**
	 * InformationData implements this by reloading its current page.
	 */
	void backToFirst();
}
