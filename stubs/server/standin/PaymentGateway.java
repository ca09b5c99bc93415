/*
 * Stand-in for the card/online-banking payment gateway (payments.example) that the bundled
 * payment library calls, part of the backend stand-in. payment.php opens a payment and answers
 * with the bank's page; paying there ends it and sends the buyer to the library's return
 * address with the result. It answers unpaid: every payment fails (status "11") unless a test's
 * own call has set it to approve.
 */
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PaymentGateway {
    private static final String BANKS = "Affin Bank<br>AmBank<br>CIMB Bank<br>Hong Leong Bank<br>Maybank<br>Public Bank<br>RHB Bank";
    private final Map<String, Map<String, String>> payments = new LinkedHashMap<>();
    /** Cards kept as tokens, per merchant. */
    private final List<Map<String, String>> cards = new ArrayList<>();
    private boolean approve;

    PaymentGateway(Backend backend) {
        backend.endpoints.put("payment.php", p -> open(p));
        backend.endpoints.put("pay.php", p -> pay(p));
        backend.endpoints.put("get_mybank.php", p -> Backend.html(BANKS));
        backend.endpoints.put("get_cards.php", p -> Backend.ok(Map.of("result", cardsOf(p.get("merchantID")))));
    }

    /** For tests only: whether payments from now on go through. */
    public synchronized void setApprove(boolean approve) {
        this.approve = approve;
    }

    /**
     * The card a card payment names: a new card (add_card) is checked and kept as a token for the
     * merchant; a stored one (list_card) is looked up by its token. Null when neither holds.
     */
    private Map<String, String> card(Map<String, String> p) {
        List<Map<String, String>> named = Backend.GSON.fromJson(p.getOrDefault("cards", "[]"),
                new com.google.gson.reflect.TypeToken<List<Map<String, String>>>() { }.getType());
        if (named == null || named.isEmpty() || String.valueOf(p.get("cvv")).length() < 3) {
            return null;
        }
        Map<String, String> given = named.get(0);
        String number = given.get("cardnumber");
        if (number == null) {
            for (Map<String, String> stored : cardsOf(p.get("merchantID"))) {
                if (stored.get("token").equals(given.get("token"))) {
                    return stored;
                }
            }
            return null;
        }
        if (!number.matches("\\d{16}") || String.valueOf(given.get("expdate")).length() != 6) {
            return null;
        }
        Map<String, String> stored = new LinkedHashMap<>();
        stored.put("token", "T" + (cards.size() + 1000));
        stored.put("merchantID", p.get("merchantID"));
        stored.put("bin", number.substring(0, 6));
        stored.put("bin4", number.substring(12));
        stored.put("issuer_bank", String.valueOf(given.get("issuer_bank")));
        stored.put("bank_country", String.valueOf(given.get("bank_country")));
        stored.put("expdate", given.get("expdate").substring(2));
        cards.add(stored);
        return stored;
    }

    private synchronized List<Map<String, String>> cardsOf(String merchantID) {
        return Backend.matching(cards, "merchantID", merchantID);
    }

    private synchronized Backend.Reply open(Map<String, String> p) {
        String channel = String.valueOf(p.get("channel"));
        if ((channel.equals("add_card") || channel.equals("list_card")) && card(p) == null) {
            return Backend.html("<html><body><p>The card was declined.</p></body></html>");
        }
        String tranID = String.valueOf(100000 + payments.size() + 1);
        Map<String, String> payment = new LinkedHashMap<>(p);
        payment.put("tranID", tranID);
        payments.put(tranID, payment);
        return Backend.html("<html><body><h3>" + escape(p.get("channel")) + "</h3>"
                + "<p>Order " + escape(p.get("orderID")) + ": " + escape(p.get("currency")) + " " + escape(p.get("amount")) + "</p>"
                + "<form method=\"post\" action=\"https://payments.example/G/resources/pay.php\">"
                + "<input type=\"hidden\" name=\"tranID\" value=\"" + tranID + "\"/>"
                + "<input type=\"submit\" value=\"Pay\"/></form></body></html>");
    }

    /** Ends the payment and redirects to the return address with tranID, status and orderid. */
    private synchronized Backend.Reply pay(Map<String, String> p) {
        Map<String, String> payment = payments.get(p.get("tranID"));
        if (payment == null) {
            return Backend.json(404, Map.of("error", "no such payment"));
        }
        String status = approve ? "00" : "11";
        payment.put("status", status);
        return Backend.redirect(payment.get("returnURL") + "?tranID=" + payment.get("tranID") + "&status=" + status
                + "&orderid=" + URLEncoder.encode(payment.get("orderID"), StandardCharsets.UTF_8));
    }

    /** Whether the gateway approved that transaction for that order, as the backend asks it. */
    synchronized boolean paid(String tranID, String orderID) {
        Map<String, String> payment = payments.get(tranID);
        return payment != null && "00".equals(payment.get("status")) && String.valueOf(orderID).equals(payment.get("orderID"));
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
