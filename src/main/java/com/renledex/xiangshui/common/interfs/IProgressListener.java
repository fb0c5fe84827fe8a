/*
 * Callback that receives an integer progress value each time it changes.
 */
package com.renledex.xiangshui.common.interfs;

public interface IProgressListener {

    public void onProgressChanged(int progress);

}
