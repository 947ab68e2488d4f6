package com.zenvavan.glocomgo.ui.settings;

/**
 * A mobile phone of the user as the PBX keeps it (cmd_get_mobile_phones): number and label.
 */
public class PhoneNumber {

    public String phoneNumber;
    public String label;

    public PhoneNumber(String phoneNumber, String label) {
        this.phoneNumber = phoneNumber;
        this.label = label;
    }
}
