/*
 * Declares a subclass of SceneBase that adds no members of its own.
 */
package com.renledex.xiangshui.scenes.bean;

public class SceneSmartSocketGet extends SceneBase {
}
