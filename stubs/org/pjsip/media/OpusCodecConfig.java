// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjmedia_codec_opus_config.
package org.pjsip.media;

public class OpusCodecConfig {
    /** Read by the engine for the stream statistics and onBitrateChanged. */
    public int sampleRate = 48000, bitRate = 24000, initialBitrate;
    private int channelCount = 1, complexity = 5, packetLoss;
    private boolean cbr;

    public void setSampleRate(int hz) { sampleRate = hz; }
    public void setBitRate(int bps) { bitRate = bps; }
    public void setInitialBitrate(int bps) { initialBitrate = bps; }
    public void setChannelCount(int count) { channelCount = count; }
    public void setComplexity(int complexity) { this.complexity = complexity; }
    public void setPacketLoss(int pct) { packetLoss = pct; }
    public void setConstantBitRate(boolean cbr) { this.cbr = cbr; }
}
