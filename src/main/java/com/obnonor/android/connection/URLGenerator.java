/*
 * Static helpers that build query strings from Params and do minimal escaping of URL text.
 */
package com.obnonor.android.connection;

public class URLGenerator {
	/**
	 * Produces the same string as Params.getHttpGetParams.
	 */
	public static String getQueryString(final Params params) {
		StringBuffer queryStringBuffer = new StringBuffer();
		int numOfParams = params.size();
		if (numOfParams > 0) {
			queryStringBuffer.append("?");
			for (int i = 0; i < numOfParams; i++) {
				queryStringBuffer.append(params.get(i).getName());
				queryStringBuffer.append("=");
				queryStringBuffer.append(fixURL(params.get(i).getValue()));
				if (i < numOfParams - 1) {
					queryStringBuffer.append("&");
				}
			}
		}

		return queryStringBuffer.toString();
	}

	/**
	 * Escapes only spaces and backticks; replaceAll's regex treats both as literal characters.
	 * Other reserved characters such as & or = pass through unchanged, and a null argument throws.
	 */
	public static String fixURL(String str) {
		String retval = str;
		retval = retval.replaceAll(" ", "%20");
		retval = retval.replaceAll("`", "%60");
		return retval;
	}
}
