/* Stand-in for the Facebook SDK's LoginResult: not the SDK; a plain local replacement so the app's code runs. */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds a log-in's access token and permission sets; unlike the Facebook SDK's LoginResult, this
 * stub has no getRecentlyDeniedPermissions.
 */
public class LoginResult
{
	private final AccessToken accessToken;
	private final Set<String> recentlyGrantedPermissions;
	private final Set<String> recentlyDeniedPermissions;

	public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions, Set<String> recentlyDeniedPermissions)
	{
		this.accessToken = accessToken;
		this.recentlyGrantedPermissions = Collections.unmodifiableSet(new LinkedHashSet<String>(recentlyGrantedPermissions));
		this.recentlyDeniedPermissions = Collections.unmodifiableSet(new LinkedHashSet<String>(recentlyDeniedPermissions));
	}

	public AccessToken getAccessToken()
	{
		return accessToken;
	}

	public Set<String> getRecentlyGrantedPermissions()
	{
		return recentlyGrantedPermissions;
	}
}
