package com.zenvavan.glocomgo.model;

import android.text.TextUtils;
import android.util.Pair;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.utils.Utils;

import org.pjsip.call.CallInfo;

/**
 * Who is on the other end of a call, for the call screen and notifications: a PBX extension
 * (name and avatar from the PBX), a conference, or else a phone contact, the SIP display name,
 * or just the number. The avatar is an Integer drawable id or anything Glide can load, or null.
 */
public class CallUIContactInfo {

    private String name;
    private String number;
    private Object avatar;

    public CallUIContactInfo(CallInfo callInfo) {
        String remoteInfo = callInfo.getRemoteInfo();
        number = Utils.getExtension(remoteInfo);
        Extension extension = App.app.getExtension(number);
        Conference conference;
        if (extension != null) {
            name = extension.getName();
            number = extension.getExtension();
            if (!TextUtils.isEmpty(extension.getAvatarFileName())) {
                avatar = Utils.getAvatarGlideUrl(extension.getAvatarFileName());
            }
        } else if ((conference = App.app.confManager.getConferenceByNumber(number)) != null) {
            name = conference.getName();
            avatar = R.drawable.sht_ic_conf;
        } else {
            Pair<String, Object> contact = Utils.getContactDisplayNameAndAvatarByNumber(number);
            name = contact.first;
            avatar = contact.second;
            // "Bob" <sip:0123@pbx> -> Bob
            int lt = remoteInfo.indexOf('<');
            if (TextUtils.isEmpty(name) && lt > 0) {
                name = remoteInfo.substring(0, lt).replace("\"", "").trim();
            }
            if (TextUtils.isEmpty(name)) {
                name = number;
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Object getAvatar() {
        return avatar;
    }
}
