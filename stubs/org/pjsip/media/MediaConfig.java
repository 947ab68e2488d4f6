// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjsua_media_config.
package org.pjsip.media;

public class MediaConfig {
    /** Read by the engine: conference bridge clock rate (Hz) and packet time (ms). */
    public int clockRate = 16000, ptime = 20;
    private int sndClockRate, channelCount = 1, jbInit = -1, txDrop, rxDrop, ecOptions, ecTailLength = 200;

    public void setClockRate(int hz) { clockRate = hz; }
    public void setSndClockRate(int hz) { sndClockRate = hz; }
    public void setChannelCount(int count) { channelCount = count; }
    public void setJbInit(int ms) { jbInit = ms; }
    public void setPtime(int ms) { ptime = ms; }
    public void setTxDropPercentage(int pct) { txDrop = pct; }
    public void setRxDropPercentage(int pct) { rxDrop = pct; }
    public void setEcOptions(int options) { ecOptions = options; }
    public void setEcTailLength(int ms) { ecTailLength = ms; }
}
