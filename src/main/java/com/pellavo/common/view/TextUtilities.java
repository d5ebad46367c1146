/*
 * Static helpers that build display strings: joined lists, shortened text, one-line addresses and
 * relative timestamps.
 */
package com.pellavo.common.view;

import android.location.Address;
import android.text.Html;
import android.text.format.DateUtils;

import java.util.Collection;
import java.util.Iterator;

public final class TextUtilities {
	private TextUtilities() { }

	public static String join(Collection<?> s, String delimiter) {
		if (s != null && !s.isEmpty()) {
			Iterator<?> iter = s.iterator();
			// Seeding the buffer with the first element puts the delimiter only between elements,
			// so [a, b, c] with "; " gives "a; b; c".
			StringBuilder buffer = new StringBuilder(iter.next().toString());
			while (iter.hasNext()) {
				buffer.append(delimiter).append(iter.next());
			}
			return buffer.toString();
		} else {
			return "";
		}
	}

	public static String truncate(String contentString, int limit) {
		if (contentString != null && contentString.length() > limit) {
			// The result can be up to limit + 3 characters long. A limit of 5 turns "abcdefg" into
			// "abcde...", and null passes through unchanged.
			contentString = contentString.substring(0, limit) + "...";
		}
		return contentString;
	}

	public static String getAddress(Address address) {
		if (address == null) {
			return null;
		}
		String complexAddress = "";
		if (address.getAddressLine(0) != null 
				&& address.getAddressLine(0).length() > 0) {
			complexAddress += address.getAddressLine(0);
		}
		if (address.getAddressLine(1) != null 
				&& address.getAddressLine(1).length() > 0) {
			if (complexAddress.length() > 0) {
				complexAddress += ", ";
			}
			complexAddress += address.getAddressLine(1);
		}
		return complexAddress;
	}

	public static String getThoroughfareAddress(Address address) {
		if (address == null) {
			return null;
		}
		String simpleAddress = "";
		if (address.getThoroughfare() != null) {
			simpleAddress += address.getThoroughfare();
		}
		if (address.getAddressLine(1) != null) {
			simpleAddress += (simpleAddress.length() > 0 ? ", " : "") + address.getAddressLine(1);
		}
		return simpleAddress;
	}

	public static String getRelativeTime(long when) {
		// Measured relative to now, with a minute as the smallest unit, in the abbreviated form.
		return DateUtils.getRelativeTimeSpanString(when, 
				System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
	}

	public static CharSequence getTimeLocationInfo(long when, String address) {
		return getRelativeTime(when) + (address == null ? "" : (". " + address));
	}

	public static CharSequence getTimeLocationInfoStyle(long when, String address) {
		// The address is parsed as HTML inside a link with an empty target, so it is styled as a
		// link. A null address leaves only the time.
		return Html.fromHtml(getRelativeTime(when) + 
				(address == null ? "" : (". <a href=\"\">" + address + "</a>")));
	}
}
