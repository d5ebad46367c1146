/*
 * Wraps one private SharedPreferences file and moves the signed-in User in and out of it.
 * saveCurrentUser and removeCurrentUser write the four current_user keys with a synchronous
 * commit. loadCurrentUser reads those keys back and hands them to User.signinFromToken.
 */
package com.pellavo.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellavo.api.User;

/**
 * The "PellaVo" preferences file, and the signed-in user kept in it. The current user lives under
 * pellavo.current_user.*; pellavo.user_id and pellavo.user_password belong to an older account
 * that SetupActivity merges.
 */
public final class Pref {
	private static final String NAME = "PellaVo";
	private static final String USER_ID = "pellavo.current_user.id";
	private static final String USER_TOKEN = "pellavo.current_user.token";
	private static final String USER_EMAIL = "pellavo.current_user.email";
	private static final String USER_NAME = "pellavo.current_user.name";

	private Pref() { }

	public static SharedPreferences get(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static void saveCurrentUser(Context context) {
		User u = User.getCurrentUser();
		// With no signed-in user the stored one is cleared, so a later loadCurrentUser stays
		// signed out.
		if (u == null) {
			removeCurrentUser(context);
			return;
		}
		get(context).edit()
			.putInt(USER_ID, u.getId())
			.putString(USER_TOKEN, u.getAuthenticationToken())
			.putString(USER_EMAIL, u.getEmail())
			.putString(USER_NAME, u.getName())
			.commit();
	}

	/**
	 * Signs the stored user in again, which also sets RestClient's token. Nothing stored leaves
	 * the app signed out.
	 */
	public static void loadCurrentUser(Context context) {
		SharedPreferences sp = get(context);
		// Missing keys reach signinFromToken as a null token, id -1, and a null email and name.
		User.signinFromToken(sp.getString(USER_TOKEN, null), sp.getInt(USER_ID, -1),
				sp.getString(USER_EMAIL, null), sp.getString(USER_NAME, null));
	}

	/**
	 * Only the four current-user keys are removed; other settings in the same file, such as
	 * accepted terms, stay.
	 */
	public static void removeCurrentUser(Context context) {
		get(context).edit()
			.remove(USER_ID)
			.remove(USER_TOKEN)
			.remove(USER_EMAIL)
			.remove(USER_NAME)
			.commit();
	}
}
