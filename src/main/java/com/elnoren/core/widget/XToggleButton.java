package com.elnoren.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

/**
 * A ToggleButton that asks a listener before its state changes; the listener can refuse the
 * change.
 */
public class XToggleButton extends ToggleButton {

	public interface BeforeCheckedChangeListener {
		/**
		 * @return false to keep the current state
		 */
		boolean beforeCheckedChanged(CompoundButton buttonView, boolean isChecked);
	}

	private BeforeCheckedChangeListener beforeCheckedChangeListener;

	public XToggleButton(Context context) {
		super(context);
	}

	public XToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBeforeCheckedChangeListener(BeforeCheckedChangeListener l) {
		beforeCheckedChangeListener = l;
	}

	@Override
	public void setChecked(boolean checked) {
		if (beforeCheckedChangeListener != null && checked != isChecked()
				&& !beforeCheckedChangeListener.beforeCheckedChanged(this, checked)) {
			return;
		}
		super.setChecked(checked);
	}
}
