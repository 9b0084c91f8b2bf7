/*
 * Reads fields from a small XML result string by plain substring search instead of a parser.
 * getXMLResponseValue finds an element's opening and closing tags and returns the text between
 * them, and every check here builds on it. Session registration is judged from the value element.
 * The SSL-expiry text is returned only when the server-mode element reads true.
 */
package com.soltevo.sysmgr.shared.alerts;

public class ServerAlertUtil
{
    public static final String SERVER_SHUT_DOWN_ALERT_DISPLAY_STATUS = "server_shut_down_alert_display";
    public static final int SERVER_SHUT_DOWN_ALERT_DONE = 2000;
    public static final int SERVER_SHUT_DOWN_ALERT_PENDING = 2010;

    /**
     * Template of the reply these methods read. Placeholders 0, 1 and 2 fill the value,
     * ssl-expired and server-mode elements, and the name constants below select those elements for
     * getXMLResponseValue.
     */
    public static final String XML_RESPONSE = "<result><value>{0}</value><ssl-expired>{1}</ssl-expired><server-mode>{2}</server-mode></result>";
    public static final String XML_RESPONSE_VALUE = "value";
    public static final String XML_RESPONSE_SSL_EXPIRED = "ssl-expired";
    public static final String XML_RESPONSE_SERVER_MODE = "server-mode";
    public static final String REGISTER_SESSION_DONE = "Done";

    private static final String XML_OPEN_TAG = "<";
    private static final String XML_CLOSE_TAG = ">";
    private static final String XML_END_OPEN_TAG = "</";
    private static final int NOT_IN_INDEX = -1;

    public static final String SERVER_SHUT_DOWN_ALERT_MESSAGE = "server_shut_down_alert_message";

    public static final String SHUTDOWN_RESPONSE_BEGIN = "<ShutdownMessage>";
    public static final String SHUTDOWN_RESPONSE_END = "</ShutdownMessage>";
    
    /**
     * Returns true only when the value element's text is exactly server-mode or desktop-mode; a
     * missing or empty element gives false.
     */
    public static boolean isRegisterSessionDone(String result)
    {
        String value = getXMLResponseValue(XML_RESPONSE_VALUE, result);
        
        if ((value == null) || (value.isEmpty()))
            return false;
        if ((value.equals(XML_RESPONSE_SERVER_MODE)) || (value.equals("desktop-mode")))
            return true;
            
        return false;
    }
    
    /**
     * Returns null unless server-mode parses as true; otherwise returns the ssl-expired text,
     * which is null when that element is missing or empty.
     */
    public static String getSSLExpiredMessage(String result)
    {
        if (isServerMode(result))
        {
            String sslExpiredMessage = getSSLExpired(result);
            return sslExpiredMessage;
        }
        
        return null;
    }
    
    
    private static String getSSLExpired(String result)
    {
        String value = getXMLResponseValue(XML_RESPONSE_SSL_EXPIRED, result);
        
         if ((value == null) || (value.isEmpty()))
            return null;
         
        return value;
    }  
    
    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so a missing element or
     * any other text means false.
     */
    private static boolean isServerMode(String result)
    {
        String value = getXMLResponseValue(XML_RESPONSE_SERVER_MODE, result);
        
        if (value == null)
            return false;
        
        try
        {
            return Boolean.parseBoolean(value);
        }
        catch(Exception ex)
        {
            return false;
        }
    }
    
    /**
     * Uses the first occurrence of each tag, so for <result><value>x</value></result> and node
     * value it returns x. Returns null if either tag is absent; an empty element yields an empty
     * string.
     */
    public static String getXMLResponseValue(String node, String xmlResult)
    {
        String VALUE_BEGIN = XML_OPEN_TAG + node + XML_CLOSE_TAG;
        String VALUE_END = XML_END_OPEN_TAG + node + XML_CLOSE_TAG;

        int begin = xmlResult.indexOf(VALUE_BEGIN);
        int endIndex = xmlResult.indexOf(VALUE_END);

        if ((begin == NOT_IN_INDEX) || (endIndex == NOT_IN_INDEX))
        {
            return null;
        }
        
        int beginIndex = begin+VALUE_BEGIN.length();
        String result = xmlResult.substring(beginIndex,endIndex);

        return result;
    }
}
