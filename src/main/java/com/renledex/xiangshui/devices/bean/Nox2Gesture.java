/*
 * Holds one gesture configuration as four slots of Nox2GestureItem: single items for collectType,
 * hover and wave, and a list for color. Callers replace and read slots through the setters and
 * getters, and toString prints each slot through the item's own toString.
 */
package com.renledex.xiangshui.devices.bean;

import com.renledex.xiangshui.common.bean.BaseBean;

import java.util.List;

public class Nox2Gesture extends BaseBean {
    Nox2GestureItem collectType;
    /**
     * The only slot holding several items, and like the other slots it stays null until its setter
     * is called.
     */
    List<Nox2GestureItem> color;
    Nox2GestureItem hover;
    Nox2GestureItem wave;

    public Nox2GestureItem getCollectType() {
        return collectType;
    }

    public void setCollectType(Nox2GestureItem collectType) {
        this.collectType = collectType;
    }

    public List<Nox2GestureItem> getColor() {
        return color;
    }

    public void setColor(List<Nox2GestureItem> color) {
        this.color = color;
    }

    public Nox2GestureItem getHover() {
        return hover;
    }

    public void setHover(Nox2GestureItem hover) {
        this.hover = hover;
    }

    public Nox2GestureItem getWave() {
        return wave;
    }

    public void setWave(Nox2GestureItem wave) {
        this.wave = wave;
    }

    @Override
    public String toString() {
        return "Nox2Gesture{" +
                "collectType=" + collectType +
                ", color=" + color +
                ", hover=" + hover +
                ", wave=" + wave +
                '}';
    }
}
