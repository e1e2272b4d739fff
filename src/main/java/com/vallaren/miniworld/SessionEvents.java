/*
 * Keeps two process-wide listener registries, one for sign-in results and one for sign-out
 * progress, in static lists that start empty and only grow.
 */
package com.vallaren.miniworld;

import java.util.LinkedList;

/**
 * Holds the listeners that want to hear of sign-in and sign-out.
 */
public class SessionEvents {

	private static LinkedList<AuthListener> authListeners = new LinkedList<AuthListener>();
	private static LinkedList<LogoutListener> logoutListeners = new LinkedList<LogoutListener>();

	/**
	 * Duplicates are kept: adding one listener twice stores two entries.
	 */
	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		logoutListeners.add(listener);
	}

	public static interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public static interface LogoutListener {
		public void onLogoutBegin();

		public void onLogoutFinish();
	}
}
