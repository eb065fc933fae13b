/*
 * Forwards show, dismiss, mode and vertical offset to the QuickAction window that subclasses
 * assign. Each call does nothing while mQAWindow is null.
 */
package com.elnoren.reader;

public class BasePopupBar {
	protected QuickAction mQAWindow;
	
	public void show() {
		if (mQAWindow != null) {
			mQAWindow.show();
		}
	}

	public void dismiss() {
		if (mQAWindow != null) {
			mQAWindow.dismiss();
		}
	}

	public void setMode(int md) {
		if (mQAWindow != null){
			mQAWindow.setMode(md);
		}
	}
		
	public void setOffsetY(int oy) {
		if (mQAWindow != null){
			mQAWindow.setOffsetY(oy);
		}
	}
	

}
