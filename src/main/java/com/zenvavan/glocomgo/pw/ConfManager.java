/*
 * Join, leave, mute and talking updates find the conference by uid in the static list, then in the
 * dynamic list, hand the change to that Conference, and only log an error when neither list has
 * it. startConference matches by number instead and merges the incoming conference into an
 * existing entry, or appends it to the dynamic list. finishConference removes entries from the
 * dynamic list only. myConfs is a plain list of numbers that is kept free of duplicates.
 */
package com.zenvavan.glocomgo.pw;

import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds static and dynamic conferences plus the numbers of conferences started by this user. Lookups
 * by uid or number search the static list first, so on a clash the static conference is returned.
 */
public class ConfManager {

    public final static String TAG = ConfManager.class.getSimpleName();

    /**
     * Both lists are unsynchronized ArrayLists, and the setters store the caller's list itself, so
     * later changes the caller makes to it show up here.
     */
    private ArrayList<Conference> staticConferences = new ArrayList<>();

    private ArrayList<Conference> dynamicConferences = new ArrayList<>();
    private List<String> myConfs = new ArrayList<>();

    public ArrayList<Conference> getStaticConferences() {
        // The getters replace a null list, set through a setter, with an empty one, so the loops
        // below never iterate over null.
        if (staticConferences == null) staticConferences = new ArrayList<>();
        return staticConferences;
    }

    public void setStaticConferences(ArrayList<Conference> staticConferences) {
        this.staticConferences = staticConferences;
    }

    public ArrayList<Conference> getDynamicConferences() {
        if (dynamicConferences == null) dynamicConferences = new ArrayList<>();
        return dynamicConferences;
    }

    public void setDynamicConferences(ArrayList<Conference> dynamicConferences) {
        this.dynamicConferences = dynamicConferences;
    }

    /**
     * Static conferences are searched first, so a uid present in both lists affects only the
     * static one.
     */
    public void joinConference(String conferenceUid, Conference.Participant participant) {
        Logger.d(TAG, "joinConference conferenceUid=" + conferenceUid + " participant=" + participant);
        Conference conf = null;
        for (Conference thatConf : getStaticConferences()) {
            if (thatConf.getUid().equals(conferenceUid)) {
                conf = thatConf;
                break;
            }
        }
        if (conf == null) {
            for (Conference thatConf : getDynamicConferences()) {
                if (thatConf.getUid().equals(conferenceUid)) {
                    conf = thatConf;
                    break;
                }
            }
        }
        if (conf == null) {
            Logger.e(TAG, "target conference not found");
        } else {
            conf.joinParticipant(participant);
        }
    }

    public void leaveConference(String conferenceUid, Conference.Participant participant) {
        Conference conf = null;
        for (Conference thatConf : getStaticConferences()) {
            if (thatConf.getUid().equals(conferenceUid)) {
                conf = thatConf;
                break;
            }
        }
        if (conf == null) {
            for (Conference thatConf : getDynamicConferences()) {
                if (thatConf.getUid().equals(conferenceUid)) {
                    conf = thatConf;
                    break;
                }
            }
        }
        if (conf == null) {
            Logger.e(TAG, "target conference not found");
        } else {
            conf.leaveParticipant(participant);
        }
    }

    /**
     * The match is on number, and only uid, dynamic flag, name and number are copied, so the
     * existing entry keeps its participants. For example, a static conference with number "800"
     * and uid "a", started again with number "800" and uid "b", keeps its participants, now has
     * uid "b", and no dynamic entry is added.
     */
    public void startConference(Conference conference) {
        for (Conference staticConference : getStaticConferences()) {
            if (staticConference.getNumber().equals(conference.getNumber())) {
                staticConference.setUid(conference.getUid());
                staticConference.setDynamicConf(conference.getDynamicConf());
                staticConference.setName(conference.getName());
                staticConference.setNumber(conference.getNumber());
                Logger.d(TAG, "updated existing conference");
                return;
            }
        }
        for (Conference dynamicConference : getDynamicConferences()) {
            if (dynamicConference.getNumber().equals(conference.getNumber())) {
                dynamicConference.setUid(conference.getUid());
                dynamicConference.setDynamicConf(conference.getDynamicConf());
                dynamicConference.setName(conference.getName());
                dynamicConference.setNumber(conference.getNumber());
                Logger.d(TAG, "updated existing conference");
                return;
            }
        }

        // The field is used directly here; the loop above went through getDynamicConferences,
        // which has already replaced a null list.
        dynamicConferences.add(conference);
        Logger.d(TAG, "startConference: ADDED NEW DYNAMIC CONFERENCE ON START " +
                "BECAUSE NOT FOUND IN STATIC OR DYNAMIC. Conf: "
                + conference + "  static: " + getStaticConferences());
    }

    /**
     * Remove only from dynamic conferences. Static ones will stay.
     * @param conferenceUid uid of the conference
     */
    public void finishConference(String conferenceUid) {
        // Only the first dynamic conference with that uid is removed; a static conference with the
        // same uid stays in place.
        Conference conf = null;
        for (Conference thatConf : getDynamicConferences()) {
            if (thatConf.getUid().equals(conferenceUid)) {
                conf = thatConf;
                break;
            }
        }
        if (conf == null) {
            Logger.w(TAG, "target conference not found for uid " + conferenceUid);
        } else {
            dynamicConferences.remove(conf);
            Logger.d(TAG, "removed conference " + conf);
        }
    }

    /**
     * The by-number and by-uid getters each return the first match in their list, or null.
     */
    public Conference getDynamicConferenceByNumber(String number) {
        for (Conference conference: getDynamicConferences()) {
            if (conference.getNumber().equals(number))
                return conference;
        }
        return null;
    }

    public Conference getDynamicConference(String conferenceUid) {
        for (Conference conference: getDynamicConferences()) {
            if (conference.getUid().equals(conferenceUid))
                return conference;
        }
        return null;
    }

    public Conference getStaticConference(String conferenceUid) {
        for (Conference conference: getStaticConferences()) {
            if (conference.getUid().equals(conferenceUid))
                return conference;
        }
        return null;
    }

    public Conference getConference(String uid) {
        for (Conference conference: getStaticConferences()) {
            if (conference.getUid().equals(uid))
                return conference;
        }
        for (Conference conference: getDynamicConferences()) {
            if (conference.getUid().equals(uid))
                return conference;
        }
        return null;
    }

    public Conference getConferenceByNumber(String number) {
        for (Conference conference: getStaticConferences()) {
            if (conference.getNumber().equals(number))
                return conference;
        }
        for (Conference conference: getDynamicConferences()) {
            if (conference.getNumber().equals(number))
                return conference;
        }
        return null;
    }

    /**
     * Mute and talking updates use the same static-then-dynamic search as joinConference and pass
     * the participant id on to the Conference.
     */
    public void setParticipantMuted(String conferenceUid, String participantId, boolean muted) {
        Conference conf = null;
        for (Conference thatConf : getStaticConferences()) {
            if (thatConf.getUid().equals(conferenceUid)) {
                conf = thatConf;
                break;
            }
        }
        if (conf == null) {
            for (Conference thatConf : getDynamicConferences()) {
                if (thatConf.getUid().equals(conferenceUid)) {
                    conf = thatConf;
                    break;
                }
            }
        }
        if (conf == null) {
            Logger.e(TAG, "target conference not found");
        } else {
            conf.setParticipantMuted(participantId, muted);
        }
    }

    public void setParticipantTalking(String conferenceUid, String participantId, boolean talking) {
        Conference conf = null;
        for (Conference thatConf : getStaticConferences()) {
            if (thatConf.getUid().equals(conferenceUid)) {
                conf = thatConf;
                break;
            }
        }
        if (conf == null) {
            for (Conference thatConf : getDynamicConferences()) {
                if (thatConf.getUid().equals(conferenceUid)) {
                    conf = thatConf;
                    break;
                }
            }
        }
        if (conf == null) {
            Logger.e(TAG, "target conference not found");
        } else {
            conf.setParticipantTalking(participantId, talking);
        }
    }

    /**
     * A participant listed in both a static and a dynamic conference resolves to the static one.
     */
    public Conference getConferenceForParticipant(String participantCid) {
        Logger.d(TAG, "getConferenceForParticipant extension=" + participantCid);
        // first try static conferences
        for (Conference conference: getStaticConferences()) {
            for (Conference.Participant participant : conference.getParticipants()) {
                if (participant.getCid().equals(participantCid))
                    return conference;
            }
        }
        // try dynamic
        for (Conference conference: getDynamicConferences()) {
            for (Conference.Participant participant : conference.getParticipants()) {
                if (participant.getCid().equals(participantCid))
                    return conference;
            }
        }
        return null;
    }

    public boolean startedByMe(String conferenceNumber) {
        if (myConfs.contains(conferenceNumber)) return true;
        return false;
    }

    /**
     * Calling this twice for "800" leaves one entry, now at the end of the list. Nothing in this
     * class removes numbers, so startedByMe stays true after finishConference.
     */
    public void setStartedByMe(String conferenceNumber) {
        // avoid duplicate entries
        myConfs.remove(conferenceNumber);
        myConfs.add(conferenceNumber);
    }
}
