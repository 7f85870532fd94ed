/*
 * Plain holder that records a power-off time string, a power-on time string and an int week value,
 * each written through its own setter.
 */
package com.jd.systempal.core.bean;

/**
 * 定时开关机信息：关机时间、开机时间、当天是否开启
 */
public class TimerInfo {

    private String offTime;

    private String onTime;

    private int week;

    public void setOffTime(String offTime) {
        this.offTime = offTime;
    }

    public void setOnTime(String onTime) {
        this.onTime = onTime;
    }

    public void setWeek(int week) {
        this.week = week;
    }
}
