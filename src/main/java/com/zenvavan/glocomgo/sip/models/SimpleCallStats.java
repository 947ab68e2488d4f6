package com.zenvavan.glocomgo.sip.models;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Statistics of one call, one entry per sample: the service's stats timer appends while the
 * stats screen reads, hence the copy-on-write list.
 */
public class SimpleCallStats {

    private final String remoteContact;
    private String codec;
    private final List<SimpleCallStatsEntry> statsEntries = new CopyOnWriteArrayList<>();

    public SimpleCallStats(String remoteContact) {
        this.remoteContact = remoteContact;
    }

    /** e.g. "opus@16000kHz". */
    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public List<SimpleCallStatsEntry> getStatsEntries() {
        return statsEntries;
    }

    /** One sample: RTCP jitter maxima, average kbit/s, loss in percent, and the Opus bitrate. */
    public static class SimpleCallStatsEntry {
        private final float txJitter;
        private final float rxJitter;
        private final float txKbps;
        private final float rxKbps;
        private final float txLoss;
        private final float rxLoss;
        private final float opusKbps;

        public SimpleCallStatsEntry(float txJitter, float rxJitter, float txKbps, float rxKbps,
                                    float txLoss, float rxLoss, float opusKbps) {
            this.txJitter = txJitter;
            this.rxJitter = rxJitter;
            this.txKbps = txKbps;
            this.rxKbps = rxKbps;
            this.txLoss = txLoss;
            this.rxLoss = rxLoss;
            this.opusKbps = opusKbps;
        }

        public float getTxJitter() { return txJitter; }
        public float getRxJitter() { return rxJitter; }
        public float getTxKbps() { return txKbps; }
        public float getRxKbps() { return rxKbps; }
        public float getTxLoss() { return txLoss; }
        public float getRxLoss() { return rxLoss; }
        public float getOpusKbps() { return opusKbps; }
    }
}
