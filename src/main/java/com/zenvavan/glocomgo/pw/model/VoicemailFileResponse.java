package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to "cmd_vm_get_file" (content is the file in Base64, folder "new" or "old"); also the
 * reply of "cmd_vm_move_to_folder" and "cmd_vm_delete".
 */
public class VoicemailFileResponse extends PwResponse {

    @SerializedName("content")
    private String content;
    @SerializedName("file_name")
    private String fileName;
    @SerializedName("folder")
    private String folder;

    public String getContent() {
        return content;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFolder() {
        return folder;
    }
}
