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
import java.util.LinkedHashMap;
import java.util.Map;

public class PaymentGateway {
    private static final String BANKS = "Affin Bank<br>AmBank<br>CIMB Bank<br>Hong Leong Bank<br>Maybank<br>Public Bank<br>RHB Bank";
    private final Map<String, Map<String, String>> payments = new LinkedHashMap<>();
    private boolean approve;

    PaymentGateway(Backend backend) {
        backend.endpoints.put("payment.php", p -> open(p));
        backend.endpoints.put("pay.php", p -> pay(p));
        backend.endpoints.put("get_mybank.php", p -> Backend.html(BANKS));
    }

    /** For tests only: whether payments from now on go through. */
    public synchronized void setApprove(boolean approve) {
        this.approve = approve;
    }

    private synchronized Backend.Reply open(Map<String, String> p) {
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
