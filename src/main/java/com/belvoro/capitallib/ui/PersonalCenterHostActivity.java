package com.belvoro.capitallib.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ViewAnimator;

import com.belvoro.capitallib.R;

import java.util.Stack;

/**
 * The personal-centre tab: hosts PersonalCenter on the "url" it is given, and the screens it opens
 * (book shelf, search results) as views in one ViewAnimator, the shown one last. idStack holds
 * their ids in the same order.
 */
public class PersonalCenterHostActivity extends ActivityGroup implements IHostActivity {

	/**
	 * Set in onCreate and cleared in onDestroy; the children reach the host through it.
	 */
	public static Context context = null;

	private ViewAnimator vaActivityContainer;

	private Stack<String> idStack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.home_host);
		vaActivityContainer = (ViewAnimator) findViewById(R.id.vaActivityContainer);
		idStack = new Stack<String>();

		Intent intent = new Intent(this, PersonalCenter.class);
		intent.putExtra("url", getIntent().getStringExtra("url"));
		addChild("personalCenter", intent, false);
	}

	@Override
	public void switchActivity(String id, Intent intent) {
		addChild(id, intent, true);
	}

	private void addChild(String id, Intent intent, boolean animate) {
		Window window = getLocalActivityManager().startActivity(id, intent);
		if (window == null)
			return;
		if (animate) {
			vaActivityContainer.setInAnimation(this, R.anim.slide_in_right);
			vaActivityContainer.setOutAnimation(this, R.anim.slide_out_left);
		}
		vaActivityContainer.addView(window.getDecorView(), vaActivityContainer.getChildCount(),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		vaActivityContainer.showNext();
		idStack.push(id);
	}

	@Override
	public void back() {
		if (idStack.size() > 1) {
			vaActivityContainer.setInAnimation(this, R.anim.slide_in_left);
			vaActivityContainer.setOutAnimation(this, R.anim.slide_out_right);
			vaActivityContainer.showPrevious();
			removeTop();
			resumeTop();
		}
	}

	@Override
	public void backToFirst() {
		if (idStack.size() > 1) {
			vaActivityContainer.setDisplayedChild(0);
			while (idStack.size() > 1) {
				removeTop();
			}
			resumeTop();
		}
	}

	/** Drops the last child, its view and its activity, so its id starts afresh next time. */
	private void removeTop() {
		vaActivityContainer.removeViewAt(vaActivityContainer.getChildCount() - 1);
		getLocalActivityManager().destroyActivity(idStack.pop(), true);
	}

	/** Starts the child now on top again, so that it is the current activity. */
	private void resumeTop() {
		Activity top = getLocalActivityManager().getActivity(idStack.peek());
		if (top != null) {
			getLocalActivityManager().startActivity(idStack.peek(), top.getIntent());
		}
	}

	@Override
	public void onBackPressed() {
		Activity current = getLocalActivityManager().getCurrentActivity();
		if (current != null) {
			current.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		context = null;
		super.onDestroy();
	}
}
