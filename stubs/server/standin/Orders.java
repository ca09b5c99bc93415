/*
 * Part of the backend stand-in (see Backend): the buyers' orders, one per checkout (the TXN
 * shape), each holding one shop order per seller (SHOP_ORDER), and the sellers' figures drawn
 * from them.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Orders {
    /** The marketplace's service fee, as a fraction of what a seller sold. */
    static final double SERVICE_FEE_RATE = 0.05;

    /** Orders in the TXN shape, oldest first. */
    final List<Map<String, Object>> orders = new ArrayList<>();

    /** Buyers' reviews in the REVIEW shape, oldest first. */
    final List<Map<String, Object>> reviews = new ArrayList<>();

    Orders(Backend backend) {
        backend.endpoints.put("reviewGet.php", p -> Backend.ok(reviewsOf(p.get("productID"))));
        backend.endpoints.put("salesSummaryGet.php",
                p -> Backend.ok(salesSummary(p.get("userID"), p.get("startDate"), p.get("endDate"))));
    }

    /** The seller's shop orders, of every buyer, in order. */
    synchronized List<Map<String, Object>> shopOrdersOf(String sellerID) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> order : orders) {
            for (Object shopOrder : (List<?>) order.get("shopOrderArray")) {
                if (sellerID != null && sellerID.equals(((Map<?, ?>) shopOrder).get("shopID"))) {
                    found.add(cast(shopOrder));
                }
            }
        }
        return found;
    }

    /**
     * What the seller sold and was paid for between the two times (the app's "yyyy-MM-dd HH:mm:ss"
     * text, compared as written): items before and after shop vouchers, the fee, and how much of
     * the rest has been settled (a shop order is settled when it is delivered).
     */
    private synchronized Map<String, Object> salesSummary(String sellerID, String start, String end) {
        double amount = 0, discount = 0, settled = 0, toSettle = 0;
        for (Map<String, Object> shopOrder : shopOrdersOf(sellerID)) {
            String paid = String.valueOf(shopOrder.get("paymentSuccessDate"));
            if (paid.isEmpty() || start == null || end == null || paid.compareTo(start) < 0 || paid.compareTo(end) > 0) {
                continue;
            }
            double items = 0;
            for (Object item : (List<?>) shopOrder.get("cart")) {
                items += ((Number) ((Map<?, ?>) item).get("cartAmount")).doubleValue();
            }
            double shopAmount = ((Number) shopOrder.get("totalShopAmount")).doubleValue();
            amount += items;
            discount += items - shopAmount;
            double due = shopAmount * (1 - SERVICE_FEE_RATE);
            if (String.valueOf(shopOrder.get("settlement")).equals("1")) {
                settled += due;
            } else {
                toSettle += due;
            }
        }
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("totalAmount", amount);
        summary.put("totalDiscount", discount);
        summary.put("totalSettlement", settled + toSettle);
        summary.put("totalSettle", settled);
        summary.put("toBeSettle", toSettle);
        summary.put("rate", SERVICE_FEE_RATE);
        return summary;
    }

    private synchronized List<Map<String, Object>> reviewsOf(String productID) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> review : reviews) {
            if (review.get("productID").equals(productID)) {
                found.add(review);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object map) {
        return (Map<String, Object>) map;
    }
}
