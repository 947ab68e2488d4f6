// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjsua_logging_config.
package org.pjsip;

public class LoggingConfig {
    // Not used by the stand-in engine, which logs nothing:
    public void setLevel(int level) { }
    public void setConsoleLevel(int level) { }
}
