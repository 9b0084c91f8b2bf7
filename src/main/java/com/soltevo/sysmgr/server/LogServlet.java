/*
 * Receives batches of client-side log events posted over HTTP and writes them to the server's root
 * log4j logger. doPost reads the raw body and passes it to parseAndLogLog4JSMessage. That method
 * URL-decodes the body, wraps it in one root element, parses it as XML and logs one line per
 * message element, each first passed through removeCredentials. In server mode each line also
 * carries the client's address and port, using the flag set once in init. Any failure is logged
 * together with the received text, and nothing is sent back to the client.
 */
package com.soltevo.sysmgr.server;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LogServlet extends HttpServlet
{
    private static final long serialVersionUID = -5848217618489197056L;

    private static final String SERVER_MODE_PARAM_KEY = "serverMode";

    private final Logger logger = Logger.getRootLogger();

    /**
     * Null until init runs; Boolean.valueOf turns a missing serverMode parameter into false.
     */
    private Boolean isServerMode;

    private static final String DUMMY_ROOT_TAG_START = "<root>";

    private static final String DUMMY_ROOT_TAG_END = "</root>";

    private static final String CHAR_ENCODING = "UTF-8";

    private static final String EVENT_TAG = "log4javascript:event";

    private static final String TIME_STAMP_ATTRIBUTE = "timestamp";

    private static final String LOG_LEVEL_ATTRIBUTE = "level";

    private static final String MESSAGE_TAG = "log4javascript:message";

    private static final String PWD_KEYWORD = "((new)|(old)|(login))-password";

    private static final String USER_KEYWORD = "login-user";

    private static final String AD_USER_NAME = "adminuser+";

    private static final String AD_PASSWORD = "adminpasswd+";

    public void init() throws ServletException
    {
        super.init();
        this.isServerMode = Boolean.valueOf(this.getServletContext().getInitParameter(SERVER_MODE_PARAM_KEY));
    }

    /**
     * GET requests are ignored and receive an empty response.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
    {
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res)
    {
        String readContent = null;
        try
        {
            ServletInputStream stream = req.getInputStream();
            // Outside server mode this is empty, which leaves two spaces between the time and the
            // level in each logged line.
            String clientInfo = this.isServerMode.booleanValue() ? req.getRemoteAddr() + ":" + req.getRemotePort()
                    : "";
            int length = req.getContentLength();
            byte bData[] = Utilities.readContentFromInputStream(stream, length);
            readContent = new String(bData);
            this.parseAndLogLog4JSMessage(clientInfo, readContent);
        }
        catch (Exception ex)
        {
            this.logger.error("Error in LogServlet", ex);
            this.logger.error("Received data : " + readContent);
        }
    }

    private void parseAndLogLog4JSMessage(String clientInfo, String readContent) throws Exception
    {
        // Each %u is turned into a plain u before decoding, because URLDecoder throws on a percent
        // sign that is not followed by two hex digits.
        String xmlContent = URLDecoder.decode(readContent.replaceAll("%u", "u"), CHAR_ENCODING);
        // Keeps only the span from the first '<' to the last '>' and wraps it, so several sibling
        // event elements form one well-formed document. A body with no '<' makes substring throw,
        // and doPost then logs the failure.
        xmlContent = DUMMY_ROOT_TAG_START
                + xmlContent.substring(xmlContent.indexOf("<"), xmlContent.lastIndexOf(">") + 1) + DUMMY_ROOT_TAG_END;
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // client-supplied XML: reject DTDs and entities
        docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        docBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document logDocument = docBuilder.parse(new ByteArrayInputStream(xmlContent.getBytes(CHAR_ENCODING)));
        NodeList eventList = logDocument.getElementsByTagName(EVENT_TAG);
        if (eventList == null || eventList.getLength() == 0)
        {
            return;
        }
        Element eventElement = null;
        String timestamp = null;
        String level = null;
        NamedNodeMap attributes = null;
        NodeList messagesList = null;
        Node messageNode = null;
        String logMessage = null;
        for (int i = 0; i < eventList.getLength(); i++)
        {
            eventElement = (Element) eventList.item(i);
            attributes = eventElement.getAttributes();
            // A missing timestamp or level attribute throws here and ends the batch; events logged
            // before it stay logged.
            timestamp = attributes.getNamedItem(TIME_STAMP_ATTRIBUTE).getNodeValue();
            level = attributes.getNamedItem(LOG_LEVEL_ATTRIBUTE).getNodeValue();
            messagesList = eventElement.getElementsByTagName(MESSAGE_TAG);
            if (messagesList == null || messagesList.getLength() == 0)
            {
                continue;
            }
            // convert time stamp
            timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date(Long.parseLong(timestamp)));
            for (int j = 0; j < messagesList.getLength(); j++)
            {
                messageNode = messagesList.item(j).getFirstChild();
                // The level is left-justified in five columns, so WARN prints as [WARN ]. A
                // message element with no content has no first child and throws.
                logMessage = String.format("%1$s %2$s [%3$-5s] %4$s", timestamp, clientInfo, level,
                        removeCredentials(messageNode.getNodeValue()));
                // Every line is logged at the root logger's own configured level, so the client's
                // level appears only in the text.
                this.logger.log(this.logger.getLevel(), logMessage);
            }
        }
    }

    private String removeCredentials(String message)
    {
        // Each matched token is removed whole rather than masked: "a&UserName=bob&x=1" becomes
        // "a&x=1", and "<password>pw</password>" disappears entirely. Tag forms match only when
        // the value has no whitespace, and ampersand forms take word characters only.
        String regex = "(<password>\\S*</password>)|" + "(<user-name>\\S*</user-name>)|" +
                "(&Password=\\w*)|" + "(&UserName=\\w*)|" +
                "(<" + PWD_KEYWORD + ">\\S*</" + PWD_KEYWORD + ">)|" +
                "(<" + USER_KEYWORD + ">\\S*</" + USER_KEYWORD + ">)|" +
                "(" + AD_USER_NAME + "\\S*+)|" +
                "(" + AD_PASSWORD + "\\S*+)";
        message = message.replaceAll(regex, "");
        return message;
    }

}
