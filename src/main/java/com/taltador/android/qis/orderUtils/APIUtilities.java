/*
 * Sends XML requests to the payment API and checks its reply. A caller fills its own placeholders
 * in a request template, using escapeXml for values that go into element text, then passes the
 * template to prepareXml. prepareXml adds the XML declaration, the schema namespace and a
 * merchantAuthentication block with the login name and key from ServerConfig. sendRequest posts
 * the finished text to the URL in the API_URL brand parameter. It returns the parsed reply only
 * when the first result code is Ok; any other reply becomes a PayException listing every message
 * text.
 */
package com.taltador.android.qis.orderUtils;

import android.content.Context;

import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class APIUtilities {
    public static Random rand = new Random();

    public APIUtilities() {
    }

    /**
     * Only these three tokens are filled, each at every place it occurs, so callers must replace
     * their own tokens separately; the login name and key are inserted as read from ServerConfig.
     */
    public static String prepareXml(Context context, String xml) {
        String apiLoginName = ServerConfig.getBrandsParamValue(context, "API_LOGIN_NAME");
        String apiKey = ServerConfig.getBrandsParamValue(context, "API_KEY");
        return xml.replace("$xmldecl$", "<?xml version=\"1.0\" encoding=\"utf-8\"?>").replace("$xmlns$", "xmlns=\"AnetApi/xml/v1/schema/AnetApiSchema.xsd\"").replace("$merchauth$", "<merchantAuthentication><name>" + apiLoginName + "</name><transactionKey>" + apiKey + "</transactionKey></merchantAuthentication>");
    }

    /**
     * The & must be replaced first, or the & in a later &lt; would become &amp;lt;. For example,
     * "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are, so the result only fits element
     * text. A null argument throws NullPointerException.
     */
    public static String escapeXml(String str) {
        return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static Document sendRequest(Context mContext, String xml) throws Exception {
        HttpURLConnection conn = null;
        OutputStreamWriter sw = null;
        InputStream resultStream = null;
        try {
            URL url = new URL(ServerConfig.getBrandsParamValue(mContext, "API_URL"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setAllowUserInteraction(false);
            // The writer is closed here so the whole body is sent before getInputStream reads the
            // reply; the second close in the finally block has no further effect on a closed
            // writer.
            sw = new OutputStreamWriter(conn.getOutputStream(), "UTF8");
            sw.write(xml);
            sw.flush();
            sw.close();
            // For an HTTP error status this throws IOException, which the catch block logs and
            // rethrows.
            resultStream = conn.getInputStream();
            BufferedReader aReader = new BufferedReader(new InputStreamReader(resultStream, "UTF8"));
            String aLine = null;
            StringBuffer aResponse = new StringBuffer();
            // Lines are joined without their line breaks before parsing.
            for (aLine = aReader.readLine(); aLine != null; aLine = aReader.readLine()) {
                aResponse.append(aLine);
            }
            resultStream.close();
            // strip a leading byte order mark
            if (aResponse.length() > 0 && aResponse.charAt(0) == '\ufeff') {
                aResponse.deleteCharAt(0);
            }
            StringReader stringReader = new StringReader(aResponse.toString());
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc =
                    docBuilder.parse(new InputSource(stringReader));
            stringReader.close();
            Element root = doc.getDocumentElement();
            NodeList itemss = root.getElementsByTagName("messages");
            // Takes the text of the first child of the first child of the first messages element,
            // e.g. <messages><resultCode>Ok</resultCode>... gives Ok. A reply with no messages
            // element makes item(0) null, and the NullPointerException goes through the catch
            // block.
            String result = itemss.item(0).getChildNodes().item(0).getChildNodes().item(0).getNodeValue();
            if ("Ok".equals(result)) {
               return doc;

            }
            // getElementsByTagName searches the whole tree, so every text element is joined, e.g.
            // two messages A and B give "A, B".
            NodeList message = root.getElementsByTagName("text");
            int size = message.getLength();
            Logger.w("APIUtilities", "Text size: " + message.getLength());
            StringBuilder builder = new StringBuilder();
            String split = "";
            for (int i = 0; i < size; ++i) {
                Node nodeM = message.item(i);

                builder.append(split);
                builder.append(nodeM.getChildNodes().item(0).getNodeValue());
                split = ", ";
            }
            throw new PayException(builder.toString());
        } catch (Exception ex) {
            Logger.e("APIUtilities", "Pay failed", ex);
            throw ex;
        } finally {
            if (sw != null) {
                try {
                    sw.close();
                } catch (IOException ignored) {
                }
            }
            if (resultStream != null) {
                try {
                    resultStream.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

    }


}
