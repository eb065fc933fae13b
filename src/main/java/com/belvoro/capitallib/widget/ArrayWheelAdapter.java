package com.belvoro.capitallib.widget;

import java.util.List;

/**
 * Wheel items from a list, each shown as its toString(). The list is read live, so items the
 * caller adds or removes show at once.
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
	private List<T> items;
	private int length;

	public ArrayWheelAdapter(List<T> items, int length) {
		this.items = items;
		this.length = length;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < items.size()) {
			return String.valueOf(items.get(index));
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return items.size();
	}

	@Override
	public int getMaximumLength() {
		return length;
	}
}
