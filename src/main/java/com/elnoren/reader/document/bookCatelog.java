package com.elnoren.reader.document;

/**
 * One entry of an EPUB or TXT book's contents: its level (1 = top), the chapter it opens and
 * its title.
 */
public class bookCatelog {
	public int level;
	public int id;
	public String title;
}
