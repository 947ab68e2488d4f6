package com.zenvavan.glocomgo.pw.model;

/**
 * Reply to "cmd_get_callerid_numbers"; posted on the EventBus as it is.
 */
public class CallerIdNumbersResponse extends PwResponse {
}
