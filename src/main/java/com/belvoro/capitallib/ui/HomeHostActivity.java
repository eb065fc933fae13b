/*
 * Hosts child activities inside a ViewAnimator. Each child is started through the
 * LocalActivityManager under a string id, its window's decor view is appended as the newest child
 * of vaActivityContainer and shown, and the id is pushed on idStack, so the stack order follows
 * the view order. Putting itself in the static context lets channel screens reach switchActivity
 * and back. back and backToFirst remove views and pop ids together, and destroy also deletes the
 * id from the manager's private tables through reflection. The back key goes to the activity whose
 * id is on top of idStack.
 */
package com.belvoro.capitallib.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ViewAnimator;

import com.belvoro.capitallib.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

public class HomeHostActivity extends ActivityGroup implements IHostActivity {

	@SuppressWarnings("unused")
	private static final String TAG = HomeHostActivity.class.getSimpleName();

	/**
	 * Set in onCreate and cleared in onDestroy; while it is null, the channel screens' casts and
	 * calls through it fail.
	 */
	public static Context context = null;

	private ViewAnimator vaActivityContainer;

	private Stack<String> idStack; 		// 维护了一个所有子Activity的ID栈

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		context = this;
		
		setContentView(R.layout.home_host);				
		
		vaActivityContainer = (ViewAnimator) findViewById(R.id.vaActivityContainer);

		idStack = new Stack<String>();
		
		Intent intent = new Intent(context, HomeActivity.class);
		// The home screen becomes the first child and the bottom of idStack. back never removes
		// it, because it acts only when more than one child exists.
		this.showActivityWithoutAnim("homeActivity", intent);
	}

	/**
	 * @brief 启动一个子Activity
	 *
	 * @param id Activity的ID
	 * @param intent 目标Activity的Intent
	 */
	@Override
	public void switchActivity(String id, Intent intent) {

		Window subActivity = getLocalActivityManager().startActivity(id, intent);

		// A null window leaves both the container and idStack unchanged.
		if (subActivity != null) {

			View view = subActivity.getDecorView();

			// Forward navigation slides the new screen in from the right and the old one out to
			// the left, and back sets the reverse.
			vaActivityContainer.setInAnimation(context, R.anim.slide_in_right);
			vaActivityContainer.setOutAnimation(context, R.anim.slide_out_left);
			
			try {
				// Appending at getChildCount() keeps the newest screen last, which back and
				// backToFirst rely on when they remove the last child.
				vaActivityContainer.addView(view, vaActivityContainer.getChildCount(), 
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			} catch (Exception e) {
				e.printStackTrace();
				// If adding the view fails, the id is not pushed, so idStack and the container
				// keep matching sizes.
				return;
			}
			vaActivityContainer.showNext();
			// Pushing after showNext keeps idStack.peek() naming the screen on display.
			idStack.push(id);
		}
	}

    /**
     * @brief 启动一个子Activity  // 启动的时候不使用动画
     *
     * @param id Activity的ID
     * @param intent 目标Activity的Intent
     */
    public void showActivityWithoutAnim(String id, Intent intent) {

        Window subActivity = getLocalActivityManager().startActivity(id, intent);

        View view = subActivity.getDecorView();

        // Clearing the animation makes this first screen appear without sliding.
        vaActivityContainer.clearAnimation();
        
        try {
			vaActivityContainer.addView(view, vaActivityContainer.getChildCount(), 
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
        vaActivityContainer.showNext();
        idStack.push(id);
    }

	/**
	 * @brief 返回到上一个Activity
	 */
	@Override
	public void back() {
		
		// With only the home screen left nothing happens, so the bottom child and its id stay.
		if (vaActivityContainer.getChildCount() > 1) {

			vaActivityContainer.setInAnimation(context, R.anim.slide_in_left);
			vaActivityContainer.setOutAnimation(context, R.anim.slide_out_right);
			// showPrevious reveals the screen below before the top view, the last child, is
			// removed.
			vaActivityContainer.showPrevious();
			
			vaActivityContainer.removeViewAt(vaActivityContainer.getChildCount()-1);
			
			String id = idStack.pop();
			// The popped id is destroyed so that starting the same id later creates a fresh
			// activity.
			destroy(id);
			
			String peek = idStack.peek();
			if (peek != null) {
				Activity activity = getLocalActivityManager().getActivity(peek);
				Intent intent = null;
				if (activity != null) {
					intent = activity.getIntent();
				}
				if (intent != null) {
					// Starting the revealed id again with its own Intent makes the manager treat
					// it as the current activity once more.
					getLocalActivityManager().startActivity(peek, intent);
				}
			}
		}
	}
	
	@Override
	public void backToFirst() {

		if (vaActivityContainer.getChildCount() > 2) {
			// With 4 children, removeViews(1, 2) drops indices 1 and 2, leaving the home screen
			// and the top screen.
			vaActivityContainer.removeViews(1, vaActivityContainer.getChildCount()-2);
		}
		
		if (vaActivityContainer.getChildCount() > 1) {
			vaActivityContainer.setInAnimation(context, R.anim.slide_in_left);
			vaActivityContainer.setOutAnimation(context, R.anim.slide_out_right);
			// With two children left, showNext wraps round to index 0, the home screen, and then
			// the top screen is removed.
			vaActivityContainer.showNext();
			
			vaActivityContainer.removeViewAt(vaActivityContainer.getChildCount()-1);
		}	
		
	    // Every id above the first is popped and destroyed, leaving only the home id.
	    while (idStack.size()>1) {
	        String id = idStack.pop();
	        destroy(id);
	    }
	}
	
	@Override
	public void onBackPressed() {

		// Forwards a back press to the manager's current activity, while dispatchKeyEvent below
		// handles the key itself using the top of idStack.
		final Activity curActivity = getLocalActivityManager().getCurrentActivity();
		
		if(null != curActivity) {
			curActivity.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		context = null;
		super.onDestroy();
	}	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		boolean ret = false;
		
		// Only the back key's down event is handled and reported as consumed. Every other event,
		// including the back key's up event, goes to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			final Activity activity = getLocalActivityManager().getActivity(idStack.peek());
			if (null != activity) {
				activity.onBackPressed();	
			}
			ret = true;
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		
		return ret;
	}

	/**
	 * 根据ID进行销毁
	 */
	public boolean destroy(String id
			) {
		
		// ret starts true and is only ever set true again, so false is returned only when there is
		// no manager.
		boolean ret = true;

		LocalActivityManager localManager = this.getLocalActivityManager();
		// destroyActivity is called with false, so the child is not finished; its entries are then
		// removed by hand below.
		if (null != localManager)
			localManager.destroyActivity(id, false);
		else
			return false;

		try {
			Field mActivitiesField = LocalActivityManager.class
					.getDeclaredField("mActivities");
			if (mActivitiesField != null) {
				mActivitiesField.setAccessible(true);
				// Removing the id from the manager's private map means a later startActivity with
				// this id does not find the old record.
				Map<String, Object> mActivities = (Map<String, Object>) mActivitiesField
						.get(localManager);
				if (mActivities != null) {
					mActivities.remove(id);
				}
			}
			Field mActivityArrayField = LocalActivityManager.class
					.getDeclaredField("mActivityArray");
			
			if (mActivityArrayField != null) {
				mActivityArrayField.setAccessible(true);
				ArrayList<Object> mActivityArray = (ArrayList<Object>) mActivityArrayField
						.get(localManager);
				
				if (mActivityArray != null) {
					for (Object item : mActivityArray) {
						Field idField = item.getClass().getDeclaredField("id");
						if (idField != null) {
							idField.setAccessible(true);
							String _id = (String) idField.get(item);
							if (id.equals(_id)) {
								// Removing from the list while iterating over it works only
								// because the loop breaks right afterwards.
								mActivityArray.remove(item);
								ret = true;
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// A reflection failure is only printed, and the method still returns true.
			e.printStackTrace();
		}
		
		return ret;
	}
}
