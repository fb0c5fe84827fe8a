/* Stand-in for the Facebook SDK's GraphResponse: not the SDK; a plain local replacement so the app's code runs.
 * The answer of a GraphRequest: its JSON object, or an error. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse
{
	private final JSONObject jsonObject;
	private final FacebookRequestError error;

	GraphResponse(JSONObject jsonObject, FacebookRequestError error)
	{
		this.jsonObject = jsonObject;
		this.error = error;
	}

	/** null when the request succeeded. */
	public FacebookRequestError getError()
	{
		return error;
	}

	@Override
	public String toString()
	{
		return "{GraphResponse: " + (error != null ? error : jsonObject) + "}";
	}
}
