package com.soltevo.sysmgr;

/**
 * This class helps in storing and retrieving the user preferences associated
 * with System Manager: the port number, the browser path, the log level and
 * whether security is enabled.
 * 
 */
class SMUserPrefData {
    /**
     * The no-argument constructor leaves these as 0, null, null and false.
     */
    private int portNumber;
    private String browserPath;
    private String logLevel;
    private boolean isSecurityEnabled;

    /**
     * Constructor.
     */
    public SMUserPrefData() {

    }

    public SMUserPrefData(int portNumberParam, String browserPathParam, String logLevelParam,
            boolean isSecurityEnabledParam) {
        this.portNumber = portNumberParam;
        this.browserPath = browserPathParam;
        this.logLevel = logLevelParam;
        this.isSecurityEnabled = isSecurityEnabledParam;
    }

    /**
     * Returns the port number stored in this object.
     * 
     * @return The port number stored in this object.
     */
    public int getPortNumber() {
        // A port of 0 lets the system choose a free port when the server starts.
        return portNumber;
    }

    /**
     * Sets a new port number in this object.
     * 
     * @param portNumberParam
     *            - This is the port number that will be set in this object.
     */
    public void setPortNumber(int portNumberParam) {
        portNumber = portNumberParam;
    }

    /**
     * Returns the browser path stored in this object.
     * 
     * @return The browser path stored.
     */
    public String getBrowserPath() {
        return browserPath;
    }

    /**
     * Sets a new browser path in this object.
     * 
     * @param browserPathParam
     *            - The path that needs to be set in this object.
     */
    public void setBrowserPath(String browserPathParam) {
        browserPath = browserPathParam;
    }

    /**
     * @return the logLevel
     */
    public String getLogLevel() {
        return logLevel;
    }

    /**
     * @param logLevel
     *            the logLevel to set
     */
    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * @return the isSecurityEnabled
     */
    public boolean getIsSecurityEnabled() {
        // The getter keeps the "getIs" prefix, so callers use getIsSecurityEnabled().
        return isSecurityEnabled;
    }

    /**
     * @param isSecurityEnabled
     *            the isSecurityEnabled to set
     */
    public void setIsSecurityEnabled(boolean isSecurityEnabled) {
        this.isSecurityEnabled = isSecurityEnabled;
    }

    /**
     * This method returns the String representation of this object, made of
     * the port number and the browser path.
     * 
     * @return A String in the format - "port=<someValue>\nbrowser=<someValue>".
     */
    @Override
    public String toString() {
        // The log level and security flag are left out; for example, port 8080 and browser
        // "/usr/bin/browser" give "port=8080\nbrowser=/usr/bin/browser".
        return "port=" + portNumber + "\n" + "browser=" + browserPath;
    }

}
