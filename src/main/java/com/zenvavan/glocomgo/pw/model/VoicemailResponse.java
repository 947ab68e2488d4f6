package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to "cmd_vm_list": the new and the old (archived) voicemail.
 */
public class VoicemailResponse extends PwResponse {

    @SerializedName("new_vm")
    private List<Voicemail> newVm;
    @SerializedName("old")
    private List<Voicemail> old;

    public List<Voicemail> getNewVm() {
        return newVm;
    }

    public List<Voicemail> getOld() {
        return old;
    }
}
