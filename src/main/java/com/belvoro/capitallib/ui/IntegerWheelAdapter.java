package com.belvoro.capitallib.ui;

import com.belvoro.capitallib.widget.WheelAdapter;

import java.util.ArrayList;

/**
 * Numeric Wheel adapter.
 * 带有偏移量的适配器, 按倒序显示
 */
public class IntegerWheelAdapter implements WheelAdapter {
	/** The default length */
	public static final int DEFAULT_LENGTH = -1;
	
	// Values
	private ArrayList<Integer> items;
	
	// length of value string
	private int length;
	
	/**
	 * Added to every displayed value; the stored items stay unchanged.
	 */
	private int offset = 0;
	
	/**
	 * Constructor
	 * @param items
	 * @param length
	 */
	public IntegerWheelAdapter(ArrayList<Integer> items, int length) {
		this.items = items;
		this.length = length;
		this.offset = 0;
	}
	
	/**
     * Constructor
     * @param items the wheel values
     */
	public IntegerWheelAdapter(ArrayList<Integer> items) {
		this(items, DEFAULT_LENGTH);
	}

	/**
	 * Gets the item at the given index, counted from the end of the list, plus the offset
	 * @return the item text, or null if the index is out of range
	 */
	@Override
	public String getItem(int index) {
		if (index >= 0 && index < items.size()) {
			// Reverse order: with items [1,2,3] and offset 10, index 0 gives "13" and index 2
			// gives "11".
			return Integer.valueOf(items.get(items.size() - index - 1) + offset).toString();
		}
		return null;
	}

	/**
	 * Gets items count
	 * @return the count of wheel items
	 */
	@Override
	public int getItemsCount() {
		return items.size();
	}
	
	/**
	 * Gets maximum item length. It is used to determine the wheel width.
	 * If -1 is returned there will be used the default wheel width.
	 * @return the maximum item length or -1
	 */
	@Override
	public int getMaximumLength() {
		return length;
	}
	
	/**
	 * Returns the same list the wheel reads, in stored order and without the offset.
	 */
	public ArrayList<Integer> getItems() {
		return items;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
}
