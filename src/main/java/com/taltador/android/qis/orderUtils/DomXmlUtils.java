/*
 * Builds request XML for stored customer payment profiles, sends it through APIUtilities, and
 * turns replies into ProfilesVO objects. Each request method fills its own tokens with escaped
 * values, then prepareXml adds the declaration, namespace and credentials, and sendRequest posts
 * the result. sendRequest either returns a parsed document or throws, so the boolean methods
 * return true whenever they return at all. AnalyzeCardList walks an already parsed reply and makes
 * one ProfilesVO for each paymentProfiles element that has a payment child. It copies the
 * profile-level fields collected so far into each one.
 */
package com.taltador.android.qis.orderUtils;

import android.content.Context;

import com.taltador.android.qis.vo.ProfilesVO;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomXmlUtils {
    public DomXmlUtils() {
    }

    /**
     * Only the first profile element under root is read. Profile-level fields are collected in
     * document order, so one reaches a ProfilesVO only if it appears before that paymentProfiles
     * element. A field that appears later applies only to later entries.
     */
    public static List<ProfilesVO> AnalyzeCardList(Element root) {
        List<ProfilesVO> reusltList = new ArrayList<ProfilesVO>();
        NodeList needItem = root.getElementsByTagName("profile");
        // When the reply has no profile element, item(0) is null and this throws
        // NullPointerException.
        NodeList itemI = needItem.item(0).getChildNodes();
        Logg.e("itemI.length : " + itemI.getLength());
        ProfilesVO files;
        String customerProfileId = null;
        String merchantCustomerId = null;
        String email = null;
        String description = null;
        for (int j = 0; j < itemI.getLength(); j++) {
            // An empty element has no text child; its field is then left null, as for billTo.
            Node text = itemI.item(j).getFirstChild();
            if (itemI.item(j).getNodeName().equals("merchantCustomerId")) {
                merchantCustomerId = text == null ? null : text.getNodeValue();
            } else if (itemI.item(j).getNodeName().equals("description")) {
                description = text == null ? null : text.getNodeValue();
            } else if (itemI.item(j).getNodeName().equals("email")) {
                email = text == null ? null : text.getNodeValue();
            } else if (itemI.item(j).getNodeName().equals("customerProfileId")) {
                customerProfileId = text == null ? null : text.getNodeValue();
                Logg.e(" customerProfileId : " + customerProfileId);
            }

            // Only elements whose first child itself has children pass, such as paymentProfiles
            // whose first child is an element with content. Leaf elements like email, whose only
            // child is text, are skipped here because text nodes have no children.
            if (itemI.item(j).hasChildNodes() && itemI.item(j).getChildNodes().item(0).hasChildNodes()) {
                NodeList itemII = itemI.item(j).getChildNodes();
                if (itemI.item(j).getNodeName().equals("paymentProfiles")) {
                    // Each paymentProfiles element gets its own object, filled with the
                    // profile-level values collected so far.
                    files = new ProfilesVO();

                    files.setMerchantCustomerId(merchantCustomerId);
                    files.setDescription(description);
                    files.setEmail(email);
                    files.setCustomerProfileId(customerProfileId);
                    Logg.e("itemII.length : " + itemII.getLength() + " name : " + itemI.item(j).getNodeName());
                    for (int k = 0; k < itemII.getLength(); k++) {
                        NodeList itemIII = itemII.item(k).getChildNodes();
                        // Other children of paymentProfiles are skipped. An empty billTo, payment
                        // or customerPaymentProfileId has no first child, so the getNodeType check
                        // below throws and the whole parse fails.
                        if ((itemII.item(k).getNodeName().equals("billTo")) || (itemII.item(k).getNodeName().equals("payment")) || (itemII.item(k).getNodeName().equals("customerPaymentProfileId"))) {
                            // For billTo, the first child is an element (a field such as
                            // firstName), so the field loop runs. For customerPaymentProfileId, the first
                            // child is bare text, so this block is skipped and the id is set below
                            // instead.
                            if (itemII.item(k).getChildNodes().item(0).getNodeType() == Node.ELEMENT_NODE) {

                                for (int i = 0; i < itemIII.getLength(); i++) {
                                    Node node = itemIII.item(i);
                                    // An empty field has no text child, so item(0) is null and
                                    // getNodeValue throws; the catch skips that setter and the
                                    // loop continues with the next field.
                                    try {
                                        if (node.getNodeName().equals("firstName")) {
                                            files.setFirstName(node.getChildNodes().item(0).getNodeValue());
                                        } else if (node.getNodeName().equals("lastName")) {
                                            files.setLastName(node.getChildNodes().item(0).getNodeValue());

                                        } else if (node.getNodeName().equals("address")) {
                                            files.setAddress(node.getChildNodes().item(0).getNodeValue());

                                        } else if (node.getNodeName().equals("city")) {
                                            files.setCity(node.getChildNodes().item(0).getNodeValue());
                                        } else if (node.getNodeName().equals("state")) {
                                            files.setState(node.getChildNodes().item(0).getNodeValue());
                                        } else if (node.getNodeName().equals("zip")) {
                                            files.setZip(node.getChildNodes().item(0).getNodeValue());
                                        } else if (node.getNodeName().equals("phoneNumber")) {
                                            files.setPhoneNumber(node.getChildNodes().item(0).getNodeValue());
                                        }
                                    } catch (Exception e) {
                                    }
                                }

                                // Reads the children of the first child. For payment that is
                                // creditCard, giving cardNumber and expirationDate. For billTo the
                                // first child is a leaf such as firstName, whose only child is
                                // text, so this loop finds nothing to set.
                                NodeList itemIIII = itemII.item(k).getChildNodes().item(0).getChildNodes();
                                Logg.e(" payment cardNumber : " + itemIIII.getLength() + " name : " + (itemIIII.getLength() > 0 ? itemIIII.item(0).getNodeName() : ""));
                                for (int p = 0; p < itemIIII.getLength(); p++) {
                                    Node node = itemIIII.item(p);
                                    try {
                                        if (node.getNodeName().equals("cardNumber")) {
                                            files.setCardNumber(node.getChildNodes().item(0).getNodeValue());

                                        } else if (node.getNodeName().equals("expirationDate")) {
                                            files.setExpirationDate(node.getChildNodes().item(0).getNodeValue());

                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            if (itemII.item(k).getNodeName().equals("customerPaymentProfileId")) {
                                Logg.e("customerPaymentProfileId is  : " + itemII.item(k).getChildNodes().item(0).getNodeValue());
                                files.setCustomerPaymentProfileId(itemII.item(k).getChildNodes().item(0).getNodeValue());

                            }
                        }
                        // The entry is added when its payment element is reached. A
                        // customerPaymentProfileId that comes after payment is still set on the
                        // same object, so it shows in the list too. With no payment child the
                        // entry is never added, and with two it is added twice.
                        if (itemII.item(k).getNodeName().equals("payment")) {
                            reusltList.add(files);
                        }
                    }

                } else {
                    Logg.e("other");
                }
            }
        }

        Logg.e("reusltList.size : " + reusltList.size());
        return reusltList;
    }

    /**
     * Every field of profiles is sent, so each getter must return a value before anything goes
     * out. Returns true when the reply is Ok; an error reply arrives as PayException from
     * sendRequest.
     */
    public static boolean updateCustomerPaymentProfileRequest(Context context, ProfilesVO profiles) throws Exception {
        String xml = "$xmldecl$\r\n<updateCustomerPaymentProfileRequest $xmlns$>$merchauth$<customerProfileId>$customerProfileId$</customerProfileId><paymentProfile><billTo><firstName>$firstName$</firstName><lastName>$lastName$</lastName><address>$address$</address><city>$city$</city><state>$state$</state><zip>$zip$</zip><phoneNumber>$phoneNumber$</phoneNumber></billTo><payment><creditCard><cardNumber>$cardNumber$</cardNumber><expirationDate>$expirationDate$</expirationDate></creditCard></payment><customerPaymentProfileId>$customerPaymentProfileId$</customerPaymentProfileId></paymentProfile><validationMode>liveMode</validationMode></updateCustomerPaymentProfileRequest>";
        xml = xml.replace("$customerProfileId$", APIUtilities.escapeXml(profiles.getCustomerProfileId()));
        xml = xml.replace("$customerPaymentProfileId$", APIUtilities.escapeXml(profiles.getCustomerPaymentProfileId()));
        xml = xml.replace("$firstName$", APIUtilities.escapeXml(profiles.getFirstName()));
        xml = xml.replace("$lastName$", APIUtilities.escapeXml(profiles.getLastName()));
        xml = xml.replace("$address$", APIUtilities.escapeXml(profiles.getAddress()));
        xml = xml.replace("$city$", APIUtilities.escapeXml(profiles.getCity()));
        xml = xml.replace("$state$", APIUtilities.escapeXml(profiles.getState()));
        xml = xml.replace("$zip$", APIUtilities.escapeXml(profiles.getZip()));
        xml = xml.replace("$phoneNumber$", APIUtilities.escapeXml(profiles.getPhoneNumber()));
        xml = xml.replace("$cardNumber$", APIUtilities.escapeXml(profiles.getCardNumber()));
        xml = xml.replace("$expirationDate$", APIUtilities.escapeXml(profiles.getExpirationDate()));

        xml = APIUtilities.prepareXml(context, xml);

        Document doc = APIUtilities.sendRequest(context, xml);
        return doc != null;
    }

    /**
     * Returns true when the reply is Ok; failures arrive as exceptions from sendRequest.
     */
    public static boolean deleteCustomerPaymentProfileRequest(Context context, String customerProfileId, String customerPaymentProfileId) throws Exception {
        String xml = "$xmldecl$\r\n<deleteCustomerPaymentProfileRequest $xmlns$>$merchauth$<customerProfileId>$customerProfileId$</customerProfileId><customerPaymentProfileId>$customerPaymentProfileId$</customerPaymentProfileId></deleteCustomerPaymentProfileRequest>";
        xml = xml.replace("$customerProfileId$", APIUtilities.escapeXml(customerProfileId));
        xml = xml.replace("$customerPaymentProfileId$", APIUtilities.escapeXml(customerPaymentProfileId));

        xml = APIUtilities.prepareXml(context, xml);

        Document doc = APIUtilities.sendRequest(context, xml);
        return doc != null;
    }

    /**
     * payment is placed in amount exactly as given apart from escaping, so the caller chooses its
     * format, e.g. "12.50". The returned id comes from analyzeTransactionId on the Ok reply.
     */
    public static String createCustomerProfileTransactionRequest(Context context, String payment, String customerProfileId, String customerPaymentProfileId) throws Exception {
        String transactionId = "";
        String xml = "$xmldecl$\r\n<createCustomerProfileTransactionRequest $xmlns$>$merchauth$<transaction><profileTransAuthCapture><amount>$amount$</amount><customerProfileId>$customerProfileId$</customerProfileId><customerPaymentProfileId>$customerPaymentProfileId$</customerPaymentProfileId></profileTransAuthCapture></transaction></createCustomerProfileTransactionRequest>";
        xml = xml.replace("$amount$", APIUtilities.escapeXml(payment));
        xml = xml.replace("$customerProfileId$", APIUtilities.escapeXml(customerProfileId));
        xml = xml.replace("$customerPaymentProfileId$", APIUtilities.escapeXml(customerPaymentProfileId));

        xml = APIUtilities.prepareXml(context, xml);

        Document doc = APIUtilities.sendRequest(context, xml);
        if (doc != null) {
            transactionId = analyzeTransactionId(doc);
        }
        return transactionId;

    }

    // the transaction id is the seventh comma-separated field of directResponse
    private static String analyzeTransactionId(Document doc) {
        String transactionId = "";
        Element root = doc.getDocumentElement();
        NodeList needItem = root.getElementsByTagName("directResponse");
        NodeList itemI = needItem.item(0).getChildNodes();
        // Only the first directResponse element and its first text child are read. For example,
        // "a,b,c,d,e,f,T1,h" splits into eight parts and index 6 gives T1. A response with fewer
        // than seven fields throws ArrayIndexOutOfBoundsException.
        transactionId = itemI.item(0).getNodeValue().split(",")[6];
        Logg.e("analyzeTransactionId . transactionId : " + transactionId);
        return transactionId;
    }

    // logging is disabled
    static class Logg {
        /**
         * Every Logg.e call in this class ends here. The string arguments are still built,
         * including the node lookups inside them, but nothing is output.
         */
        static void e(String str) {
        }
    }
}
