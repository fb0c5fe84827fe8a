/*
 * Single-method callback whose optSuccess takes no arguments and returns nothing.
 */
package com.renledex.xiangshui.common.views;

public interface SuccessListner {
    void optSuccess();
}
