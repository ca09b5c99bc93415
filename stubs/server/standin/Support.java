/*
 * Part of the backend stand-in (see Backend): the marketplace's help pages, and what users send
 * its staff (feedback, product reports), kept so a run or test can read them.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Support {
    /** The help pages the marketplace opens with: title, then the page's text. */
    private static final String[][] PAGES = {
            {"How to buy", "Add items to your cart, check out and pay within 24 hours."},
            {"How to sell", "List a product from the add tab; ship each paid order and add its tracking code."},
            {"Payments and refunds", "Sellers are settled when the buyer receives the order."},
    };

    private final List<Map<String, Object>> help = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();

    Support(Backend backend) {
        for (int i = 0; i < PAGES.length; i++) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", String.valueOf(i + 1));
            item.put("title", PAGES[i][0]);
            item.put("link", Backend.BASE_URL + "helpPage.php?id=" + (i + 1));
            help.add(item);
        }
        backend.endpoints.put("help.php", p -> Backend.ok(help));
        backend.endpoints.put("helpPage.php", p -> helpPage(p.get("id")));
        backend.endpoints.put("feedbackSubmit.php", p -> submitFeedback(p));
        backend.endpoints.put("reportItem.php", p -> report(p));
    }

    private final List<Map<String, String>> reports = new ArrayList<>();

    private synchronized Backend.Reply report(Map<String, String> p) {
        if (p.getOrDefault("itemID", "").isEmpty() || p.getOrDefault("reason", "").isEmpty()) {
            return Backend.json(400, Map.of("status", 0));
        }
        reports.add(Map.of("itemID", p.get("itemID"), "userID", p.getOrDefault("userID", ""), "reason", p.get("reason")));
        return Backend.status(1);
    }

    /** The product reports users sent, oldest first. */
    public synchronized List<Map<String, String>> reports() {
        return new ArrayList<>(reports);
    }

    private Backend.Reply helpPage(String id) {
        for (int i = 0; i < PAGES.length; i++) {
            if (String.valueOf(i + 1).equals(id)) {
                return Backend.html("<html><body><h1>" + PAGES[i][0] + "</h1><p>" + PAGES[i][1] + "</p></body></html>");
            }
        }
        return Backend.json(404, Map.of("status", 0));
    }

    private synchronized Backend.Reply submitFeedback(Map<String, String> p) {
        if (p.getOrDefault("feedback", "").trim().isEmpty()) {
            return Backend.json(400, Map.of("status", 0, "description", "feedback is missing"));
        }
        feedback.add(Map.of("userID", p.getOrDefault("userID", ""), "contact", p.getOrDefault("contact", ""),
                "feedback", p.get("feedback")));
        return Backend.status(1);
    }

    /** What users have sent, oldest first. */
    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }
}
