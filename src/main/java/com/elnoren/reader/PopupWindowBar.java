/*
 * Wraps a QuickAction popup anchored to a view, keeps its content view, and forwards read-mode
 * changes when the popup exists.
 */
package com.elnoren.reader;

import android.view.View;

public class PopupWindowBar extends BasePopupBar{

	protected View mPopubView;
	
	public PopupWindowBar(View anchor, View popupView) {
		mPopubView = popupView;
		mQAWindow = new QuickAction(anchor, popupView);
	}
	
	protected void initViews() {
		
	}
	
    public void changeBackground(int mode)
    {
    	if(mQAWindow !=null)
    	{
    	    mQAWindow.setReadMode(mode);
    	}
    	
    }

}
