// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjsua_media_config.
package org.pjsip.media;

public class MediaConfig {
    /** Read by the engine: conference bridge clock rate (Hz) and packet time (ms). */
    public int clockRate = 16000, ptime = 20;

    public void setClockRate(int hz) { clockRate = hz; }
    public void setPtime(int ms) { ptime = ms; }

    // Not used by the stand-in engine (no sound device, no jitter buffer):
    public void setSndClockRate(int hz) { }
    public void setChannelCount(int count) { }
    public void setJbInit(int ms) { }
    public void setTxDropPercentage(int pct) { }
    public void setRxDropPercentage(int pct) { }
    public void setEcOptions(int options) { }
    public void setEcTailLength(int ms) { }
}
