/*
 * Mutable holder for one CPU threshold rule, which a caller fills in and passes to the video
 * interface. Unregistering and lookup on that interface take only the threshold type, so the type
 * identifies the rule. The setters do no range checks: a percentage outside 0 to 100 or a sample
 * count of zero is stored as given.
 */
package com.jaltatia.clientservices.media;

/**
 * A CPU usage threshold for CPU adaptive video.
 *
 * @see VideoInterface#registerCPUThresholdConfig(CPUThresholdConfiguration)
 */
public class CPUThresholdConfiguration
{
    /**
     * Identifies the rule; VideoInterface.unRegisterCPUThresholdConfig and
     * isThresholdAlreadyRegistered take only this type.
     */
    private CPUThresholdType mThresholdType;
    private int mProcessCPUUsagePercent;
    private int mTotalCPUUsagePercent;
    private int mNumOfSamples;
    /**
     * Works together with mNumOfSamples. For example, 10 samples with a trigger of 60 percent
     * means 6 of the 10 samples must cross the threshold.
     */
    private int mThresholdTriggerPercent;

    public CPUThresholdType getThresholdType()
    {
        return mThresholdType;
    }

    public void setThresholdType(CPUThresholdType thresholdType)
    {
        mThresholdType = thresholdType;
    }

    /**
     * @return the CPU usage of this process, in percent, that counts as crossing the threshold.
     */
    public int getProcessCPUUsagePercent()
    {
        return mProcessCPUUsagePercent;
    }

    public void setProcessCPUUsagePercent(int percent)
    {
        mProcessCPUUsagePercent = percent;
    }

    /**
     * @return the total CPU usage, in percent, that counts as crossing the threshold.
     */
    public int getTotalCPUUsagePercent()
    {
        return mTotalCPUUsagePercent;
    }

    public void setTotalCPUUsagePercent(int percent)
    {
        mTotalCPUUsagePercent = percent;
    }

    /**
     * @return the number of samples looked at.
     */
    public int getNumOfSamples()
    {
        return mNumOfSamples;
    }

    public void setNumOfSamples(int numOfSamples)
    {
        mNumOfSamples = numOfSamples;
    }

    /**
     * @return the share of the samples, in percent, that must cross the threshold to trigger it.
     */
    public int getThresholdTriggerPercent()
    {
        return mThresholdTriggerPercent;
    }

    public void setThresholdTriggerPercent(int percent)
    {
        mThresholdTriggerPercent = percent;
    }
}
