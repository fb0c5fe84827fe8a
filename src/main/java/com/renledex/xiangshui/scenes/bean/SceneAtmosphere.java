/*
 * Scene type that adds nothing to SceneBase; all its behavior is inherited.
 */
package com.renledex.xiangshui.scenes.bean;

public class SceneAtmosphere extends SceneBase {
}
