/* Stand-in for the Umeng share SDK's SHARE_MEDIA: not the SDK; a plain local replacement so the app's code runs.
 * The platforms the app shares to or signs in with. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA
{
	WEIXIN,
	WEIXIN_CIRCLE,
	SINA,
	QQ,
	QZONE,
	FACEBOOK,
	GOOGLEPLUS
}
