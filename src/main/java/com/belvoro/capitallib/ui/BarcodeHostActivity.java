/*
 * Hosts a barcode scan and a stack of embedded child activities whose windows are shown inside one
 * ViewAnimator. On creation it launches the capture activity for a result, and a returned ISBN is
 * passed to a separate result screen. switchActivity and showActivityWithoutAnim start a child
 * through the LocalActivityManager, append its decor view and push its id. back and backToFirst
 * remove views and pop ids, destroying each popped child. The static context is set in onCreate
 * and cleared in onDestroy.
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

import com.google.zxing.client.android.CaptureActivity2;
import com.belvoro.capitallib.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

//TabGroup Activity
public class BarcodeHostActivity extends ActivityGroup implements IHostActivity{
	private final String TAG = BarcodeHostActivity.class.getSimpleName();
	/**
	 * Static handle to the live instance; it is null before onCreate and after onDestroy.
	 */
	public static Context context = null;
	
	private ViewAnimator vaActivityContainer;
	/**
	 * Ids of the embedded children in the order they were shown; the top one is looked up by
	 * back() and by back-key handling.
	 */
	private Stack<String> idStack;	
	private static final int CAPTURE_REQUEST_CODE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		this.setContentView(R.layout.barcode_host);
		
		vaActivityContainer = (ViewAnimator)this.findViewById(R.id.vaActivityContainer);
		idStack = new Stack<String>();
		
    	Intent i = new Intent(context,CaptureActivity2.class);
    	// The scanner starts at once, so the container stays empty until switchActivity is called.
    	startActivityForResult(i, CAPTURE_REQUEST_CODE);    	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == CAPTURE_REQUEST_CODE){
			if(data != null){
			// A scan that returns no data, or data without the CaptureIsbn extra, leaves the host
			// as it is.
			String isbn = data.getStringExtra("CaptureIsbn");
			if(isbn != null){
            	Intent iWebViewer = new Intent(this,CaptureISBNResult.class);
            	iWebViewer.putExtra("CaptureIsbn", isbn);
            	// The result screen is started as a normal activity, not added to the container,
            	// so idStack is not touched.
            	startActivity(iWebViewer);
			}
			}
		}
	}

	@Override
	public void switchActivity(String id,Intent intent){
		   final Window w = getLocalActivityManager().startActivity(id, intent);
		   // A null window means nothing is added and no id is pushed.
		   if(w != null){
			   final View a = w.getDecorView();
	           vaActivityContainer.setInAnimation(context, R.anim.slide_in_right);
	           vaActivityContainer.setOutAnimation(context, R.anim.slide_out_left);
	           try{
	           // Appending at the end keeps the new view last, so showNext moves to it; if adding
	           // throws, the id is not pushed, so the stack and the views stay aligned.
	           vaActivityContainer.addView(a,vaActivityContainer.getChildCount(),new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
	       	   }catch (Exception e) {
	   			e.printStackTrace();
	   			return;
	   		}
	           vaActivityContainer.showNext();	 
	           idStack.push(id);
		   }
	}

	public void showActivityWithoutAnim(String id, Intent intent){
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   final Window w = getLocalActivityManager().startActivity(id, intent);
		   final View a = w.getDecorView();
           // clearAnimation stops any running animation on the container; in and out animations
           // set by earlier calls are left as they were.
           vaActivityContainer.clearAnimation();
           vaActivityContainer.addView(a,vaActivityContainer.getChildCount(),new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
           vaActivityContainer.showNext();	 
           idStack.push(id);
	}
	
	@Override
	public void back() {

		if(vaActivityContainer.getChildCount()>0){
        	vaActivityContainer.setInAnimation(context, R.anim.slide_in_left);
        	vaActivityContainer.setOutAnimation(context, R.anim.slide_out_right);
     	    // Shows the child beneath before removing the last view. Example: with children [A, B]
     	    // and B showing, showPrevious shows A and removeViewAt(1) drops B.
     	    vaActivityContainer.showPrevious();
        	vaActivityContainer.removeViewAt(vaActivityContainer.getChildCount()-1);	
        	
        	String id = idStack.pop();
            destroy(id);
        	id = idStack.isEmpty() ? null : idStack.peek();
        	if(id != null){
    			// The new top child is started again with its own stored intent, so the manager
    			// treats it as the current activity again.
    			getLocalActivityManager().startActivity(id, getLocalActivityManager().getActivity(id).getIntent());
    		}	
        }
	}

	@Override
	public void backToFirst() {
		
		// Keeps only the first and last child. Example: with 4 children, removeViews(1, 2) drops
		// indexes 1 and 2, leaving two.
		if(vaActivityContainer.getChildCount()>2)
		vaActivityContainer.removeViews(1, vaActivityContainer.getChildCount()-2);
		
		if(vaActivityContainer.getChildCount()>1){
        	vaActivityContainer.setInAnimation(context, R.anim.slide_in_left);
        	vaActivityContainer.setOutAnimation(context, R.anim.slide_out_right);
        	// showNext wraps past the last child to the first, then the last view is removed.
        	vaActivityContainer.showNext();
        	vaActivityContainer.removeViewAt(vaActivityContainer.getChildCount()-1);	
        }
      
		// Every id except the bottom one is popped and destroyed, matching the single view that is
		// left.
		while(idStack.size() > 1){
        	String id = idStack.pop();
        	destroy(id);
        }
     
	}
	
	@Override
	public void onBackPressed() {
		Activity a = getLocalActivityManager().getCurrentActivity();
		if(a!=null)a.onBackPressed();
	}

	@Override
	protected void onDestroy() {
	  context = null;
	  super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the BACK key-down is taken. It goes to the child on top of idStack and is consumed
		// even when the stack is empty; the key-up falls through to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN) {
			Activity a = idStack.isEmpty() ? null : getLocalActivityManager().getActivity(idStack.peek());
			if(a!=null)a.onBackPressed();
		    return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	@SuppressWarnings("unchecked")
	public boolean destroy(String id) {
		// Returns false only when there is no manager; otherwise it returns true, even if the
		// reflective removal throws.
		LocalActivityManager groupManager = getLocalActivityManager();
		if (groupManager != null) {
			groupManager.destroyActivity(id, false);
			try {
				// 真正能起到杀Activity的效果就看这里的了
				Field mActivitiesField = LocalActivityManager.class
						.getDeclaredField("mActivities");
				// Removing the id from the manager's private map and list lets a later
				// startActivity with that id build a new child. A missing field throws, and the
				// exception is only printed.
				if (mActivitiesField != null) {
					mActivitiesField.setAccessible(true);
					Map<String, Object> mActivities = (Map<String, Object>) mActivitiesField
							.get(groupManager);
					if (mActivities != null) {
						mActivities.remove(id);
					}
					Field mActivityArrayField = LocalActivityManager.class
							.getDeclaredField("mActivityArray");
					if (mActivityArrayField != null) {
						mActivityArrayField.setAccessible(true);
						ArrayList<Object> mActivityArray = (ArrayList<Object>) mActivityArrayField
								.get(groupManager);
						if (mActivityArray != null) {
							// Records are matched on their private id field, and the loop breaks
							// right after removing one, so it never keeps iterating a list it has
							// just changed.
							for (Object record : mActivityArray) {
								Field activityIdField = record.getClass()
										.getDeclaredField("id");
								if (activityIdField != null) {
									activityIdField.setAccessible(true);
									String _id = (String) activityIdField
											.get(record);
									if (id.equals(_id)) {
										mActivityArray.remove(record);
										break;
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	
		return false;
	}

	
}
