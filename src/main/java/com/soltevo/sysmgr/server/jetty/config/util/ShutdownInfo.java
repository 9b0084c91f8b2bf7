package com.soltevo.sysmgr.server.jetty.config.util;

public class ShutdownInfo {
    // server shutting down in how many minutes
    public Integer shutDownTimeLeft;

    // is the shutdown in progress
    public Boolean isshutdownInProgress;

}
