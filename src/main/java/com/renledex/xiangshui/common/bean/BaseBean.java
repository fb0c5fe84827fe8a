/*
 * Root serializable bean; TAG holds the runtime subclass's simple name, such as Analysis.
 */
package com.renledex.xiangshui.common.bean;

import java.io.Serializable;

public class BaseBean implements Serializable {
    public String TAG = this.getClass().getSimpleName();
}
