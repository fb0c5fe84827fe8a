/* Stand-in for the Umeng share SDK's SocializeUtils: not the SDK; a plain local replacement so the app's code runs.
 * Shows or dismisses a progress dialog without failing on a null dialog or a finished window. */
package com.umeng.socialize.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

public class SocializeUtils
{
	public static void safeShowDialog(Dialog dialog)
	{
		if (dialog == null || dialog.isShowing() || !windowAlive(dialog))
			return;
		dialog.show();
	}

	public static void safeCloseDialog(Dialog dialog)
	{
		if (dialog == null || !dialog.isShowing() || !windowAlive(dialog))
			return;
		dialog.dismiss();
	}

	private static boolean windowAlive(Dialog dialog)
	{
		Context context = dialog.getContext();
		while (context instanceof ContextWrapper && !(context instanceof Activity))
			context = ((ContextWrapper) context).getBaseContext();
		return !(context instanceof Activity) || !((Activity) context).isFinishing();
	}
}
