/*
 * Declares leftButton and rightButton, each receiving the CommonDialog involved.
 */
package com.renledex.xiangshui.common.views;

import com.renledex.xiangshui.mine.views.CommonDialog;

public interface UnifiedButtonListender {
    void leftButton(CommonDialog dialog);
    void rightButton(CommonDialog dialog);
}
