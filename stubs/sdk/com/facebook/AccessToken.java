// Stand-in for the Facebook SDK 3.x (com.facebook.AccessToken): an access token the app stored earlier (nothing checks it).
package com.facebook;

import java.util.Date;
import java.util.List;

public class AccessToken {

	private AccessToken() {
	}

	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
			Date lastRefreshTime, Object accessTokenSource, List<String> permissions) {
		return new AccessToken();
	}
}
