/*
 * Part of the backend stand-in (see Backend): shop vouchers that sellers create and buyers
 * redeem, the marketplace's cash vouchers, and each buyer's redeemed vouchers (the VOUCHER shape).
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Vouchers {
    private final Backend backend;
    /** Shop and cash vouchers by id. */
    final Map<String, Map<String, Object>> vouchers = new LinkedHashMap<>();
    /** What each buyer holds: one record per redeemed shop voucher or issued cash voucher. */
    final List<Map<String, Object>> records = new ArrayList<>();

    Vouchers(Backend backend) {
        this.backend = backend;
        backend.endpoints.put("voucherCreate.php", p -> create(p));
        backend.endpoints.put("voucherEdit.php", p -> edit(p.get("voucherID"), p.get("quantity")));
        backend.endpoints.put("vouchersSellerGet.php", p -> Backend.ok(sellerGroups(p.get("userID"))));
        backend.endpoints.put("voucherShopUserGet.php", p -> Backend.ok(shopVouchers(p.get("shopID"), p.get("userID"))));
        backend.endpoints.put("voucherUserRedeem.php", p -> redeem(p.get("userID"), p.get("voucherID")));
        backend.endpoints.put("vouchersGet.php", p -> Backend.ok(userGroups(p.get("userID"))));
        backend.endpoints.put("voucherCashGet.php", p -> Backend.ok(held(p.get("userID"), 1)));
    }

    private synchronized Backend.Reply create(Map<String, String> p) {
        Accounts.User seller = backend.accounts.byId(p.get("userID"));
        int quantity = (int) Backend.number(p.get("quantity"));
        double minSpent = Backend.number(p.get("minSpent")), rate = Backend.number(p.get("discountRate"));
        String start = p.getOrDefault("startDate", ""), end = p.getOrDefault("endDate", "");
        if (seller == null || quantity <= 0 || rate <= 0 || rate >= 100 || start.isEmpty() || end.isEmpty() || end.compareTo(start) < 0) {
            return Backend.json(400, Map.of("status", 0));
        }
        Map<String, Object> voucher = newVoucher(0, start + " 00:00:00", end + " 23:59:59", quantity);
        voucher.put("shopID", seller.id);
        voucher.put("shopName", seller.username);
        voucher.put("voucherName", seller.username + " " + (int) rate + "% off");
        voucher.put("minimumSpent", minSpent);
        voucher.put("discountRate", rate);
        return Backend.ok(List.of(voucher));
    }

    private Map<String, Object> newVoucher(int type, String start, String end, int quantity) {
        Map<String, Object> voucher = new LinkedHashMap<>();
        String id = String.valueOf(vouchers.size() + 1);
        voucher.put("id", id);
        voucher.put("type", type);
        voucher.put("voucherType", type == 0 ? "shopVoucher" : "cashVoucher");
        voucher.put("startDate", start);
        voucher.put("endDate", end);
        voucher.put("quantity", quantity);
        voucher.put("redeemed", 0);
        voucher.put("permanent", 0);
        voucher.put("enabled", 1);
        vouchers.put(id, voucher);
        return voucher;
    }

    private synchronized Backend.Reply edit(String voucherID, String quantity) {
        Map<String, Object> voucher = vouchers.get(voucherID);
        if (voucher == null || Backend.number(quantity) < 0) {
            return Backend.json(400, Map.of("status", 0));
        }
        voucher.put("quantity", (int) Backend.number(quantity));
        return Backend.ok(List.of(voucher));
    }

    static boolean expired(Map<String, Object> voucher) {
        return Backend.now().compareTo((String) voucher.get("endDate")) > 0;
    }

    /** The seller's vouchers: still running, all redeemed, or past their end. */
    private synchronized Map<String, Object> sellerGroups(String sellerID) {
        List<Map<String, Object>> available = new ArrayList<>(), used = new ArrayList<>(), expired = new ArrayList<>();
        for (Map<String, Object> voucher : vouchers.values()) {
            if (String.valueOf(sellerID).equals(voucher.get("shopID"))) {
                (expired(voucher) ? expired : (Integer) voucher.get("quantity") == 0 ? used : available).add(voucher);
            }
        }
        return Map.of("available", available, "used", used, "expired", expired);
    }

    /** The shop's running vouchers, each saying whether this buyer has redeemed it. */
    private synchronized List<Map<String, Object>> shopVouchers(String shopID, String userID) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> voucher : vouchers.values()) {
            if (String.valueOf(shopID).equals(voucher.get("shopID")) && !expired(voucher)) {
                Map<String, Object> copy = new LinkedHashMap<>(voucher);
                copy.put("redeemStatus", record(userID, (String) voucher.get("id")) != null ? 1 : 0);
                found.add(copy);
            }
        }
        return found;
    }

    private Map<String, Object> record(String userID, String voucherID) {
        for (Map<String, Object> record : records) {
            if (record.get("userID").equals(userID) && record.get("voucherID").equals(voucherID)) {
                return record;
            }
        }
        return null;
    }

    /** One of the shop's vouchers for the buyer, while any are left and it has not ended. */
    private synchronized Backend.Reply redeem(String userID, String voucherID) {
        Map<String, Object> voucher = vouchers.get(voucherID);
        if (backend.accounts.byId(userID) == null || voucher == null || expired(voucher)
                || (Integer) voucher.get("quantity") <= 0 || record(userID, voucherID) != null) {
            return Backend.json(400, Map.of("status", 0));
        }
        voucher.put("quantity", (Integer) voucher.get("quantity") - 1);
        voucher.put("redeemed", (Integer) voucher.get("redeemed") + 1);
        return Backend.ok(List.of(hold(userID, voucher)));
    }

    private Map<String, Object> hold(String userID, Map<String, Object> voucher) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("voucherRecordID", String.valueOf(records.size() + 1));
        record.put("voucherID", voucher.get("id"));
        record.put("userID", userID);
        record.put("voucherUniqueID", "V" + (10000 + records.size() + 1));
        record.put("used", 0);
        records.add(record);
        return view(record);
    }

    /** The record as the app reads it: the voucher's fields with the holder's own. */
    private Map<String, Object> view(Map<String, Object> record) {
        Map<String, Object> shown = new LinkedHashMap<>(vouchers.get(record.get("voucherID")));
        shown.putAll(record);
        shown.put("id", record.get("voucherID"));
        shown.put("userRedeemed", 1);
        return shown;
    }

    /** The buyer's unused, running vouchers of the type (0 shop, 1 cash). */
    synchronized List<Map<String, Object>> held(String userID, int type) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> record : records) {
            Map<String, Object> voucher = vouchers.get(record.get("voucherID"));
            if (record.get("userID").equals(userID) && voucher.get("type").equals(type)
                    && record.get("used").equals(0) && !expired(voucher)) {
                found.add(view(record));
            }
        }
        return found;
    }

    /** The buyer's vouchers: to use, used in an order, or past their end. */
    private synchronized Map<String, Object> userGroups(String userID) {
        List<Map<String, Object>> available = new ArrayList<>(), used = new ArrayList<>(), expired = new ArrayList<>();
        for (Map<String, Object> record : records) {
            if (record.get("userID").equals(userID)) {
                (record.get("used").equals(1) ? used : expired(vouchers.get(record.get("voucherID"))) ? expired : available)
                        .add(view(record));
            }
        }
        return Map.of("available", available, "used", used, "expired", expired);
    }

    /** The buyer's unused, running record of the voucher (by voucher id) of the type, as the app reads it. */
    synchronized Map<String, Object> usable(String userID, String voucherID, int type) {
        for (Map<String, Object> voucher : held(userID, type)) {
            if (voucher.get("id").equals(voucherID)) {
                return voucher;
            }
        }
        return null;
    }

    /** Marks the record used by the order. */
    synchronized void use(String recordID, String orderID) {
        for (Map<String, Object> record : records) {
            if (record.get("voucherRecordID").equals(recordID)) {
                record.put("used", 1);
                record.put("orderPaymentID", orderID);
            }
        }
    }

    /** The marketplace gives the user a cash voucher worth the value, as its staff would. */
    public synchronized void issueCashVoucher(String email, double value, int days) {
        Accounts.User user = backend.accounts.byEmail(email);
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        Map<String, Object> voucher = newVoucher(1, day.format(new java.util.Date(now)) + " 00:00:00",
                day.format(new java.util.Date(now + days * 86400000L)) + " 23:59:59", 1);
        voucher.put("value", value);
        voucher.put("voucherName", "Cash voucher");
        hold(user.id, voucher);
    }

}
