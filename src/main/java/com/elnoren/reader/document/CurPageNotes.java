package com.elnoren.reader.document;

/**
 * The text notes (highlights) that fall on the current page.
 */
public class CurPageNotes {
	public PageNote[] Notes;
}
