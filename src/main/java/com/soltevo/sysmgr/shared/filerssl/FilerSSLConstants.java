/*
 * Shared names for certificate requests: an operation parameter with get, import and cleanup
 * values, an ip-address key, a done marker, and truststore settings.
 */
package com.soltevo.sysmgr.shared.filerssl;

public class FilerSSLConstants 
{
    /**
     * Request parameter whose value is one of the three operation names below.
     */
    public static final String OPERATION_PARAM_NAME = "operation";
    public static final String GET_CERTIFICATE = "get-certificate";
    public static final String IMPORT_CERTIFICATE = "import-certificate";
    public static final String CLEANUP_CERTIFICATE = "cleanup-certificate";
    public static final String IP_ADDRESS_KEY = "ip-address";
    
    //cert constants
    public static final String SYSMGR_TRUSTSTORE_PATH = "etc/SystemManager.jks";
    public static final String SYSMGR_TRUSTSTORE_PASSWORD = "sysmgr";
    public static final String OPERATION_DONE = "operation-done";
}
