// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): RTCP stream statistics of a call,
// computed by org.pjsip.Pjsua from the call's connected time.
package org.pjsip.call;

public class CallStats {
    private final String codecName;
    private final int codecClockRate;
    private final StreamStats tx, rx;

    public CallStats(String codecName, int codecClockRate, StreamStats tx, StreamStats rx) {
        this.codecName = codecName;
        this.codecClockRate = codecClockRate;
        this.tx = tx;
        this.rx = rx;
    }

    public String getCodecName() { return codecName; }

    /** Codec clock rate in kHz. */
    public int getCodecClockRate() { return codecClockRate; }

    public StreamStats getTxRtcpStreamStats() { return tx; }

    public StreamStats getRxRtcpStreamStats() { return rx; }

    @Override
    public String toString() { return "CallStats{" + codecName + "@" + codecClockRate + "kHz tx=" + tx + " rx=" + rx + "}"; }

    public static class StreamStats {
        private final double jitterMax, packetLossPercentage;
        private final int avgBps;

        public StreamStats(double jitterMax, int avgBps, double packetLossPercentage) {
            this.jitterMax = jitterMax;
            this.avgBps = avgBps;
            this.packetLossPercentage = packetLossPercentage;
        }

        /** Maximum jitter in ms. */
        public double getJitterMax() { return jitterMax; }

        /** Average bit rate including RTP/UDP/IP headers. */
        public int getAvgBps() { return avgBps; }

        public double getPacketLossPercentage() { return packetLossPercentage; }

        @Override
        public String toString() { return "{jitterMax=" + jitterMax + " avgBps=" + avgBps + " loss=" + packetLossPercentage + "%}"; }
    }
}
