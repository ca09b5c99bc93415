/*
 * Part of the backend stand-in (see Backend): buyers' questions about products and the sellers'
 * answers (the FAQ shape), and the per-product overviews of them.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Questions {
    private final Backend backend;
    /** Question records, oldest first. */
    private final List<Map<String, Object>> faqs = new ArrayList<>();

    Questions(Backend backend) {
        this.backend = backend;
        backend.endpoints.put("faqSubmit.php", p -> ask(p.get("buyerID"), p.get("productID"), p.get("question")));
        backend.endpoints.put("faqAnswer.php", p -> answer(p.get("faqID"), p.get("answer")));
        backend.endpoints.put("faqGet.php", p -> Backend.ok(about(p.get("productID"))));
        backend.endpoints.put("answerSetBuyerRead.php", p -> markRead(p.get("productID"), "buyerReadStatus"));
        backend.endpoints.put("faqProductListsGet.php", p -> Backend.ok(overview(p.get("userID"), "buyerID")));
        backend.endpoints.put("faqSellerProductListsGet.php", p -> Backend.ok(overview(p.get("sellerID"), "sellerID")));
    }

    private synchronized Backend.Reply ask(String buyerID, String productID, String question) {
        Accounts.User buyer = backend.accounts.byId(buyerID);
        Map<String, Object> product = backend.catalogue.products.get(productID);
        if (buyer == null || product == null || question == null || question.trim().isEmpty()) {
            return Backend.json(400, Map.of("status", 0));
        }
        // The seller is the product's, whatever the app sends (it may send none).
        Accounts.User seller = backend.accounts.byId((String) product.get("userID"));
        String now = Backend.now();
        Map<String, Object> faq = new LinkedHashMap<>();
        faq.put("id", String.valueOf(faqs.size() + 1));
        faq.put("productID", productID);
        faq.put("createdDate", now);
        faq.put("buyerID", buyer.id);
        faq.put("question", question);
        faq.put("buyerReadStatus", "1");
        faq.put("buyerUsername", buyer.username);
        faq.put("buyerAvatarURL", String.valueOf(buyer.avatarURL));
        faq.put("updatedDate", now);
        faq.put("sellerID", seller.id);
        faq.put("answer", "");
        faq.put("sellerReadStatus", "0");
        faq.put("sellerUsername", seller.username);
        faq.put("sellerAvatarURL", String.valueOf(seller.avatarURL));
        faqs.add(faq);
        return Backend.status(1);
    }

    /** The seller's answer; the buyer has not read it yet. */
    private synchronized Backend.Reply answer(String faqID, String answer) {
        Map<String, Object> faq = Accounts.find(faqs, faqID);
        if (faq == null || answer == null || answer.trim().isEmpty()) {
            return Backend.json(400, Map.of("status", 0));
        }
        faq.put("answer", answer);
        faq.put("updatedDate", Backend.now());
        faq.put("sellerReadStatus", "1");
        faq.put("buyerReadStatus", "0");
        return Backend.status(1);
    }

    private synchronized List<Map<String, Object>> about(String productID) {
        return Backend.matching(faqs, "productID", productID);
    }

    private synchronized Backend.Reply markRead(String productID, String flag) {
        for (Map<String, Object> faq : about(productID)) {
            faq.put(flag, "1");
        }
        return Backend.status(1);
    }

    /** Each product the user asked (or was asked) about, with its question and unanswered counts. */
    private synchronized List<Map<String, Object>> overview(String userID, String role) {
        Map<String, Map<String, Object>> products = new LinkedHashMap<>();
        for (Map<String, Object> faq : faqs) {
            Map<String, Object> product = backend.catalogue.products.get(faq.get("productID"));
            if (!faq.get(role).equals(userID) || product == null) {
                continue;
            }
            Map<String, Object> row = products.computeIfAbsent((String) faq.get("productID"), id -> {
                Map<String, Object> copy = new LinkedHashMap<>(product);
                copy.put("totalFAQQuestion", 0);
                copy.put("totalFAQUnanswered", 0);
                return copy;
            });
            row.put("totalFAQQuestion", (Integer) row.get("totalFAQQuestion") + 1);
            if (String.valueOf(faq.get("answer")).isEmpty()) {
                row.put("totalFAQUnanswered", (Integer) row.get("totalFAQUnanswered") + 1);
            }
        }
        return new ArrayList<>(products.values());
    }

    /** Questions waiting for the seller's answer, for the transactions tab's badge. */
    synchronized int unansweredFor(String sellerID) {
        int count = 0;
        for (Map<String, Object> faq : faqs) {
            if (faq.get("sellerID").equals(sellerID) && String.valueOf(faq.get("answer")).isEmpty()) {
                count++;
            }
        }
        return count;
    }
}
