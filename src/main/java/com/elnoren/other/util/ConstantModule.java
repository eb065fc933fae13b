/*
 * An abstract Guice module that only declares mutable static fields: package and action names,
 * user agent, login values, home folder and content-provider URIs. None has an initializer here,
 * so each stays null, 0 or false until other code assigns it, and code that reads one must run
 * after that assignment.
 */
package com.elnoren.other.util;

import android.net.Uri;

import com.google.inject.AbstractModule;

import java.io.File;

public abstract class ConstantModule extends AbstractModule {
	public static String packageName;

	public static String PathRequestActivityAction;

	public static String ReaderExAction;
	public static String RebootActivityName;
	public static String HostActivityAction;
	public static String HttpServerAction;
	public static String RSSDownloadServiceAction;
	public static String BookDownloadManagerAction;
	public static String SettingsActivityAction;
	public static String BookShelfAction;
	public static String USER_AGENT;
	public static String SS_VER;
	public static int SettingsActivityItemAccount;
	/**
	 * Defaults to false until something sets it.
	 */
	public static boolean isLibrary;

	public static String USER_ROOT_DIR;
	public static File homeFolder;
	public static String LoginName;
	public static String LoginPw;

	public static String ProviderPackage;
	/**
	 * These provider URIs are plain statics, so every reader sees whichever value was stored last.
	 */
	public static Uri ShlefProviderModel_ALL_BOOKS_URI;
	public static Uri ShlefProviderModel_ALL_BOOKS_URI_S;
	public static Uri ShlefProviderModel_BOOK_BY_ID_URI;
	public static Uri ShlefProviderModel_BOOK_BY_ID_URI_S;

	public static Uri BooksProviderModel_ALL_BOOKS_URI;
	public static Uri BooksProviderModel_BOOK_BY_ID_URI;
}
