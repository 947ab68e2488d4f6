package com.zenvavan.glocomgo.pw.model;

/**
 * Reply to "cmd_sys_features"; kept but not read.
 */
public class SysFeaturesResponse extends PwResponse {
}
