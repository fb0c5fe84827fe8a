/*
 * Singleton over RestonManager with no behaviour of its own. getInstance creates one shared
 * instance when first needed, and release drops it so the next call builds a new one.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;

public class PillowManager extends RestonManager
{
    private static PillowManager sManager;

    private PillowManager(Context context)
    {
        super(context);
    }

    protected static synchronized PillowManager getInstance(Context context)
    {
        if (sManager == null)
        {
            sManager = new PillowManager(context);
        }

        return sManager;
    }

    public void release()
    {
        super.release();

        sManager = null;
    }
}
