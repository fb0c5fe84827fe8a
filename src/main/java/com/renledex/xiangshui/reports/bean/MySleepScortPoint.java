package com.renledex.xiangshui.reports.bean;

/**
 * 睡眠评分扣分点：
 *
 */
public class MySleepScortPoint {
	/**睡眠效率扣分点*/
	private int sleepaceEfficientLow;
	/**体动的扣分点*/
	private int bodyMoveLevel;
	/**良性睡眠的扣分点*/
	 private int benignSleepLow;
	/**
	 * @return the sleepaceEfficientLow
	 */
	public int getSleepaceEfficientLow() {
		return sleepaceEfficientLow;
	}
	/**
	 * @param sleepaceEfficientLow the sleepaceEfficientLow to set
	 */
	public void setSleepaceEfficientLow(int sleepaceEfficientLow) {
		// Setters store any int as given, negatives included, with no range check.
		this.sleepaceEfficientLow = sleepaceEfficientLow;
	}
	/**
	 * @return the bodyMoveLevel
	 */
	public int getBodyMoveLevel() {
		return bodyMoveLevel;
	}
	/**
	 * @param bodyMoveLevel the bodyMoveLevel to set
	 */
	public void setBodyMoveLevel(int bodyMoveLevel) {
		this.bodyMoveLevel = bodyMoveLevel;
	}
	/**
	 * @return the benignSleepLow
	 */
	public int getBenignSleepLow() {
		// Fields never set read as 0, which callers cannot tell apart from a real zero deduction.
		return benignSleepLow;
	}
	/**
	 * @param benignSleepLow the benignSleepLow to set
	 */
	public void setBenignSleepLow(int benignSleepLow) {
		this.benignSleepLow = benignSleepLow;
	}
	 
}
