package com.elnoren.document;

/**
 * One library a user is bound to: its id and the binding number of the user there.
 */
public class ULibInfo {
	public int id;
	public int bindnum;
}
