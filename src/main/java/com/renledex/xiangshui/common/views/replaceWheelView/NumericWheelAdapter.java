/*
 * Serves ints as strings to the wheel. The values are either the consecutive range from minValue
 * to maxValue, built once into an array, or a caller's array shown zero-padded to length digits.
 * Any index outside the array yields an empty string.
 */
package com.renledex.xiangshui.common.views.replaceWheelView;

/**
 * 数字滚轮的数据: 一段连续的数 (minValue ~ maxValue) 或一组给定的数
 */
public class NumericWheelAdapter implements WheelAdapter<String> {

    private final int[] values;
    private final int length;

    public NumericWheelAdapter(int minValue, int maxValue) {
        // An inverted range gives an empty array instead of a negative size. For example, (1, 12)
        // holds 1 to 12.
        values = new int[Math.max(0, maxValue - minValue + 1)];
        for (int i = 0; i < values.length; i++) {
            values[i] = minValue + i;
        }
        length = 0;
    }

    /**
     * @param values 各项的值
     * @param length 每项至少显示的位数, 不足补 0; 0 表示按原样显示
     */
    public NumericWheelAdapter(int[] values, int length) {
        this.values = values;
        this.length = length;
    }

    @Override
    public int getItemsCount() {
        return values.length;
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= values.length) {
            return "";
        }
        // The %0Nd pattern pads with zeros: length 2 turns 5 into "05".
        return length > 0 ? String.format("%0" + length + "d", values[index]) : String.valueOf(values[index]);
    }
}
