/*
 * Mutable holder pairing a biz label with a step count and a time; the empty constructor plus
 * setters let bean-based mappers such as fastjson fill it.
 */
package com.alipay.mobilesdk.sportscore.api.db;

/**
 * Step count of a business at a given time.
 */
public class APStepInfo {
	private String biz;
	private int steps;
	private long time;

	public APStepInfo() {
	}

	public APStepInfo(String biz, int steps, long time) {
		this.biz = biz;
		this.steps = steps;
		this.time = time;
	}

	public String getBiz() {
		return biz;
	}

	public void setBiz(String biz) {
		this.biz = biz;
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
