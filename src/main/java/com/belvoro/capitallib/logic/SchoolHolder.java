package com.belvoro.capitallib.logic;

import com.belvoro.capitallib.document.SchoolInfo;

/**
 * The library the user is signed in to, for the whole process.
 */
public class SchoolHolder {
	private static SchoolInfo currentSchool;

	public static SchoolInfo getCurrentSchool() {
		return currentSchool;
	}

	public static void setCurrentSchool(SchoolInfo school) {
		currentSchool = school;
	}
}
