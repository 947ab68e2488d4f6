// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjmedia_codec_opus_config.
package org.pjsip.media;

public class OpusCodecConfig {
    /** Read by the engine for the stream statistics and onBitrateChanged. */
    public int sampleRate = 48000, bitRate = 24000, initialBitrate;

    public void setSampleRate(int hz) { sampleRate = hz; }
    public void setBitRate(int bps) { bitRate = bps; }
    public void setInitialBitrate(int bps) { initialBitrate = bps; }

    // Not used by the stand-in engine (no encoder):
    public void setChannelCount(int count) { }
    public void setComplexity(int complexity) { }
    public void setPacketLoss(int pct) { }
    public void setConstantBitRate(boolean cbr) { }
}
