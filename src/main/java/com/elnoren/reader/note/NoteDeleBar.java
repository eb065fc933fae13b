/*
 * Bar image that deletes a dragged note layer or tag layer. NT selects which of mDirtyN or mDirtyT
 * is the target. When onDraw sees that layer's mDeleSensor past 1024 minus the bar height, it arms
 * a deletion that runs 3000 ms later. An NDHandler message that arrives while the bar is still
 * armed and the layer is still in range deletes at once. toDelete removes the layer through its
 * container's mXmlParser, then resets the bar.
 */
package com.elnoren.reader.note;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elnoren.reader.phone.R;

public class NoteDeleBar extends ImageView {

	public final int DELENOTELAYER = 0;
	public final int DELETAGLAYER  = 1;

	public int NT = -1;
	
	public TagLayer mDirtyT;
	public NoteLayer mDirtyN;
	private NoteContainer mNoteContainer;
	
	public boolean isReadyToDele = false;
	
	public Handler mDeleDelay = new Handler();
	public DeleteThread mDeleteThread = new DeleteThread();
	public NDHandler mHandler = new NDHandler();
	
	
	public NoteDeleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Once armed, later redraws skip the check, so the delayed deletion is posted only once.
		if (!isReadyToDele)
		switch (NT) {
		case DELENOTELAYER:
			// 拖动的层进入删除条区域后，延时删除
			if (mDirtyN!=null&&mDirtyN.mDeleSensor>1024-this.getHeight()&&!isReadyToDele) {
				isReadyToDele=true;
				setBackgroundColor(-R.attr.columnWidth);
				mDirtyN.setBackgroundColor(-R.attr.columnWidth);
				mDeleDelay.postDelayed(mDeleteThread, 3000);
			}
			break;
		case DELETAGLAYER:
			if (mDirtyT!=null&&mDirtyT.mDeleSensor>1024-this.getHeight()&&!isReadyToDele) {
				isReadyToDele=true;
				setBackgroundColor(-R.attr.columnWidth);
				mDirtyT.setBackgroundColor(-R.attr.columnWidth);
				mDeleDelay.postDelayed(mDeleteThread, 3000);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * If the targeted layer reference is null the method returns early, leaving NT and
	 * isReadyToDele unchanged.
	 */
	public void toDelete() {
		switch (NT) {
		case DELENOTELAYER:
			if (mDirtyN!=null) {
				mDirtyN.mNoteContainer.mHoldEvent=true;
				mDirtyN.mNoteContainer.mXmlParser.remove(mDirtyN, null);
				mDirtyN.reset();
				mDirtyN=null;
			}else return;
			break;
		case DELETAGLAYER:
			if (mDirtyT!=null) {
				mDirtyT.mTagEditor.mNoteContainer.mHoldEvent=true;
				mDirtyT.mTagEditor.mNoteContainer.mXmlParser.remove(null, mDirtyT);
				mDirtyT.reset();
				mDirtyT=null;
			}else return;
			break;
		default:
			break;
		}
		// Clearing the flag and NT here lets onDraw arm again for the next drag.
		setBackgroundColor(0x1000000);
		scrollTo(0, -64);
		isReadyToDele=false;
		NT=-1;
	}
	
	private final class DeleteThread implements Runnable{
		public void run() {
			toDelete();
		}
	}
	
	public final class NDHandler extends Handler{
		public final int ISTAPUP = 1;
		
		@Override
		public void handleMessage(Message msg) {
			switch (NT) {
			case DELENOTELAYER:
				if (mDirtyN.mDeleSensor>1024-getHeight()&&isReadyToDele) {
					System.out.println("upupup2!");
					// The pending delayed run is cancelled first so that toDelete does not run a
					// second time after the immediate deletion.
					mDeleDelay.removeCallbacks(mDeleteThread);
					toDelete();
				}
				break;
			case DELETAGLAYER:
				if (mDirtyT.mDeleSensor>1024-getHeight()&&isReadyToDele) {
					mDeleDelay.removeCallbacks(mDeleteThread);
					toDelete();
				}
				break;
			default:
				break;
			}
		}
	}
}
