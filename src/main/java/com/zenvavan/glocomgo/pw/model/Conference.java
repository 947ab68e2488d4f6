/*
 * Gson fills a conference from the calls reply, or createFromEvent builds one from a start event
 * without participants. The participant list then changes in place through joinParticipant,
 * leaveParticipant and the mute and talking setters. Each goes through getParticipants, which
 * creates the list on demand, and each lookup matches an id against a participant's uid or cid.
 * Lookups scan the list linearly.
 */
package com.zenvavan.glocomgo.pw.model;

import com.zenvavan.glocomgo.pw.events.ConferenceParticipantEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceStartedEvent;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A conference bridge: a static meet-me room or a dynamic conference (dynamic_conf 1), with its
 * participants.
 */
public class Conference {

    @SerializedName("uid")
    private String uid;
    @SerializedName("number")
    private String number;
    @SerializedName("name")
    private String name;
    @SerializedName("dynamic_conf")
    private int dynamicConf;
    @SerializedName("participants")
    private List<Participant> participants;

    /**
     * participants stays null here, and the first getParticipants call replaces it with an empty
     * list.
     */
    public static Conference createFromEvent(ConferenceStartedEvent e) {
        Conference conference = new Conference();
        conference.uid = e.getUid();
        conference.number = e.getNumber();
        conference.name = e.getName();
        conference.dynamicConf = e.getDynamicConf();
        return conference;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDynamicConf() {
        return dynamicConf;
    }

    public void setDynamicConf(int dynamicConf) {
        this.dynamicConf = dynamicConf;
    }

    /**
     * Never null: an absent list becomes an empty one that callers may change.
     */
    public List<Participant> getParticipants() {
        if (participants == null) participants = new ArrayList<>();
        return participants;
    }

    public void setParticipants(List<Participant> participants) {
        this.participants = participants;
    }

    /**
     * Matches on cid only, unlike findParticipant, and returns the first match. It returns null
     * when nothing matches or when number is null, since equals(null) is false.
     */
    public Participant getParticipantByNumber(String number) {
        for (Participant p : getParticipants()) {
            if (p.cid != null && p.cid.equals(number)) return p;
        }
        return null;
    }

    /**
     * Participant whose uid or cid is id. Events name participants by uid, while participants
     * added from async request status only have a cid.
     */
    private Participant findParticipant(String id) {
        if (id == null) return null;
        for (Participant p : getParticipants()) {
            // Returns the first participant matching either field, so if an id equals one
            // participant's uid and another's cid, whichever comes first in the list wins.
            if (id.equals(p.uid) || id.equals(p.cid)) return p;
        }
        return null;
    }

    /**
     * Replaces an entry for the same participant, so a repeated join keeps one entry.
     */
    public void joinParticipant(Participant participant) {
        // Removing first keeps one entry per participant: joining uid "p1", cid "201" twice leaves
        // a single entry, the second object.
        leaveParticipant(participant);
        getParticipants().add(participant);
    }

    public void leaveParticipant(Participant participant) {
        // Tries uid first, then cid, so a participant stored with only a cid from a status update
        // is still found by a leave carrying both. Only the first match is removed, and if both
        // ids are null nothing is. participant itself must not be null.
        Participant p = findParticipant(participant.uid);
        if (p == null) p = findParticipant(participant.cid);
        if (p != null) getParticipants().remove(p);
    }

    public void setParticipantMuted(String participantId, boolean muted) {
        Participant p = findParticipant(participantId);
        // An unknown id is ignored, so mute or talking events for participants not yet joined are
        // dropped.
        if (p != null) p.muted = muted;
    }

    public void setParticipantTalking(String participantId, boolean talking) {
        Participant p = findParticipant(participantId);
        if (p != null) p.talking = talking;
    }

    @Override
    public String toString() {
        // Prints the raw field, so a list never requested shows as null rather than [].
        return "Conference [uid=" + uid + ", number=" + number + ", name=" + name + ", dynamicConf=" + dynamicConf
                + ", participants=" + participants + "]";
    }

    public static class Participant {

        @SerializedName("uid")
        private String uid;
        @SerializedName("cid")
        private String cid;
        @SerializedName("cid_name")
        private String cidName;
        @SerializedName("status")
        private int status;
        @SerializedName("status_text")
        private String statusText;
        @SerializedName("muted")
        private boolean muted;
        @SerializedName("talking")
        private boolean talking;

        /**
         * Copies the event's participant fields. status and statusText stay 0 and null, because
         * participant events carry neither.
         */
        public static Participant createFromEvent(ConferenceParticipantEvent e) {
            Participant p = new Participant();
            p.uid = e.getParticipantUid();
            p.cid = e.getCid();
            p.cidName = e.getCidName();
            p.muted = e.isMuted();
            p.talking = e.isTalking();
            return p;
        }

        public String getCid() {
            return cid;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }

        public void setCidName(String cidName) {
            this.cidName = cidName;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setStatusText(String statusText) {
            this.statusText = statusText;
        }

        public boolean isMuted() {
            return muted;
        }

        public boolean isTalking() {
            return talking;
        }

        @Override
        public String toString() {
            return "Participant [uid=" + uid + ", cid=" + cid + ", cidName=" + cidName + ", status=" + status
                    + ", muted=" + muted + ", talking=" + talking + "]";
        }
    }
}
