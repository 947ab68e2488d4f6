// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjsua_logging_config.
package org.pjsip;

public class LoggingConfig {
    int level = 5, consoleLevel = 4;

    public void setLevel(int level) { this.level = level; }
    public void setConsoleLevel(int level) { consoleLevel = level; }
}
