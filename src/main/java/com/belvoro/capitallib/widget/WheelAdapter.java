package com.belvoro.capitallib.widget;

/**
 * The items a WheelView shows.
 */
public interface WheelAdapter {
	/**
	 * @return the text of the item at index, or null when index is out of range
	 */
	public String getItem(int index);

	public int getItemsCount();

	/**
	 * @return the longest item's length in characters, used for the wheel's width, or -1 for the
	 *         default width
	 */
	public int getMaximumLength();
}
