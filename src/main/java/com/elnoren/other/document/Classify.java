package com.elnoren.other.document;

/**
 * A shelf classify: its key and its name.
 */
public class Classify {
	public String uuid;
	public String name;
}
