package com.dravatro.datamonitor.object;

/**
 * A finished connection period; dataUsage is the device total minus the snapshot taken when the
 * period began.
 */
public class Session {

    public int id;
    public long startTime;
    public long endTime;
    public double dataUsage;
    public String networkType;

}
