package com.elnoren.document;

import java.util.HashMap;

/**
 * What a folder of PDG page files holds: the first and last body page number and, for each page
 * type 1..9, how many pages of that type it has.
 */
public class PdgInfo {
	public int startPage;
	public int endPage;
	public HashMap<Integer, Integer> pageInfo = new HashMap<Integer, Integer>();
}
