/*
 * Adds no members; it is SceneBase under a separate type name.
 */
package com.renledex.xiangshui.scenes.bean;

public class SceneReading extends SceneBase{

}
