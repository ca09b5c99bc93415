/*
 * Part of the backend stand-in (see Backend): each buyer's cart, the orders made from it (one per
 * checkout, the TXN shape, holding one shop order per seller, SHOP_ORDER), their payment, shipping
 * and delivery, the sellers' settlements and figures, and the buyers' reviews.
 */
package standin;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Orders {
    /** The marketplace's service fee, as a fraction of what a seller sold. */
    static final double SERVICE_FEE_RATE = 0.05;
    /** A shop order's states, as its orderStatus: the TXN orderType of the list it shows in. */
    static final int AWAITING_PAYMENT = 0, AWAITING_SHIP_OUT = 1, SHIPPED = 2, RECEIVED = 3, REVIEWED = 4;
    /** The couriers the marketplace works with, by the app's shipping company id (0: none yet). */
    private static final Map<Integer, String> COURIERS = new LinkedHashMap<>();

    static {
        String[] names = {"", "Pos Laju", "DHL", "FedEx", "Ta-Q-Bin", "City-Link", "TNT", "SkyNet", "Nationwide",
                "GD Express", "Airpak Express", "UPS", "Kangaroo", "Aramex"};
        for (int id = 0; id < names.length; id++) {
            COURIERS.put(id, names[id]);
        }
        COURIERS.put(99, "Others");
    }

    private final Backend backend;
    /** Orders in the TXN shape, oldest first. */
    final List<Map<String, Object>> orders = new ArrayList<>();
    /** Buyers' reviews in the REVIEW shape, oldest first. */
    final List<Map<String, Object>> reviews = new ArrayList<>();
    /** Fund balance movements in the FUNDTX shape, oldest first. */
    final List<Map<String, Object>> fundMoves = new ArrayList<>();
    private int lastCartID, lastShopOrderID;

    Orders(Backend backend) {
        this.backend = backend;
        backend.endpoints.put("reviewGet.php", p -> Backend.ok(reviewsOf(p.get("productID"))));
        backend.endpoints.put("reviewSubmit.php", p -> review(p));
        backend.endpoints.put("salesSummaryGet.php",
                p -> Backend.ok(salesSummary(p.get("userID"), p.get("startDate"), p.get("endDate"))));
        backend.endpoints.put("cartAdd.php", p -> addToCart(p));
        backend.endpoints.put("cartGet.php", p -> Backend.ok(carts(p.get("userID"))));
        backend.endpoints.put("cartChangeQuantity.php", p -> changeQuantities(p.get("arrayString")));
        backend.endpoints.put("cartDeleteItem.php", p -> deleteFromCart(p.get("cartID")));
        backend.endpoints.put("orderCreate.php", p -> create(p));
        String[] buyerLists = {"orderListsGetAwaitingPayment.php", "orderListsGetAwaitingSellerShipOut.php",
                "orderListsGetAwaitingShipment.php", "orderListsGetAwaitingReview.php"};
        for (int state = 0; state < buyerLists.length; state++) {
            final int shown = state;
            backend.endpoints.put(buyerLists[state], p -> Backend.ok(list(p.get("userID"), "userID", shown)));
        }
        backend.endpoints.put("orderListsGetAll.php", p -> Backend.ok(list(p.get("userID"), "userID", -1)));
        backend.endpoints.put("sellerOrderListsGet.php", p -> Backend.ok(list(p.get("userID"), "shopID", (int) Backend.number(p.get("type")))));
        backend.endpoints.put("sellerOrderListsGetAll.php", p -> Backend.ok(list(p.get("userID"), "shopID", -1)));
        backend.endpoints.put("paymentPaidRegister.php", p -> registerPayment(p));
        backend.endpoints.put("paymentFundBalance.php", p -> payWithFunds(p));
        backend.endpoints.put("orderShipOutRegister.php", p -> shipOut(p.get("orderShopID"), p.get("shippingCompanyID"), p.get("shippingCode")));
    }

    private static int stock(Map<String, Object> product) {
        return (Integer) product.get("quantity") - (Integer) product.get("quantitySold");
    }

    // ---- cart

    private List<Map<String, Object>> cartOf(String userID) {
        return backend.catalogue.carts.computeIfAbsent(userID, id -> new ArrayList<>());
    }

    /** Puts the product in the buyer's cart, up to its stock; the same choice again adds to it. */
    private synchronized Backend.Reply addToCart(Map<String, String> p) {
        Map<String, Object> product = backend.catalogue.products.get(p.get("productID"));
        String userID = p.get("userID");
        int quantity = (int) Backend.number(p.get("quantity"));
        if (backend.accounts.byId(userID) == null || product == null || !Catalogue.onSale(product)
                || userID.equals(product.get("userID")) || quantity <= 0) {
            return Backend.json(400, Map.of("status", 0));
        }
        String color = p.getOrDefault("color", ""), size = p.getOrDefault("size", "");
        Map<String, Object> item = null;
        for (Map<String, Object> held : cartOf(userID)) {
            if (held.get("productID").equals(product.get("id")) && held.get("color").equals(color) && held.get("size").equals(size)) {
                item = held;
            }
        }
        int total = quantity + (item == null ? 0 : (Integer) item.get("quantity"));
        if (total > stock(product)) {
            return Backend.json(400, Map.of("status", 0, "description", "Only " + stock(product) + " left"));
        }
        if (item == null) {
            item = new LinkedHashMap<>();
            item.put("id", String.valueOf(++lastCartID));
            item.put("createdDate", Backend.now());
            item.put("status", "0");
            item.put("orderStatus", "0");
            item.put("userID", userID);
            item.put("productID", product.get("id"));
            item.put("color", color);
            item.put("size", size);
            item.put("shopID", product.get("userID"));
            item.put("refundStatus", "0");
            item.put("reviewStatus", "0");
            cartOf(userID).add(item);
        }
        item.put("quantity", total);
        return Backend.status(1);
    }

    /** The item as the app reads it: with the product as it is now, its amount and whether it can still be had. */
    private Map<String, Object> itemView(Map<String, Object> item) {
        Map<String, Object> product = backend.catalogue.products.get(item.get("productID"));
        Map<String, Object> shown = new LinkedHashMap<>(item);
        shown.put("productDic", product);
        shown.put("cartAmount", ((Number) product.get("actualPrice")).doubleValue() * (Integer) item.get("quantity"));
        shown.put("outOfStock", !Catalogue.onSale(product) || stock(product) < (Integer) item.get("quantity") ? 1 : 0);
        return shown;
    }

    /** The buyer's cart grouped by shop, each with the shop's profile and the buyer's vouchers for it. */
    private synchronized List<Map<String, Object>> carts(String userID) {
        Map<String, Map<String, Object>> shops = new LinkedHashMap<>();
        for (Map<String, Object> item : cartOf(userID)) {
            String shopID = (String) item.get("shopID");
            Map<String, Object> shop = shops.computeIfAbsent(shopID, id -> {
                Accounts.User seller = backend.accounts.byId(id);
                Map<String, Object> cart = new LinkedHashMap<>();
                cart.put("id", id);
                cart.put("username", seller.username);
                cart.put("email", seller.email);
                cart.put("facebookID", seller.facebookID);
                cart.put("avatarURL", String.valueOf(seller.avatarURL));
                for (String list : new String[]{"addressBookArray", "watchListsArray", "orderListsArray", "productListsArray",
                        "voucherListsArray", "createdVoucherListsArray"}) {
                    cart.put(list, "");
                }
                List<Map<String, Object>> vouchers = new ArrayList<>();
                for (Map<String, Object> voucher : backend.vouchers.held(userID, 0)) {
                    if (id.equals(voucher.get("shopID"))) {
                        vouchers.add(voucher);
                    }
                }
                cart.put("createdVoucherArray", vouchers);
                cart.put("cart", new ArrayList<Map<String, Object>>());
                return cart;
            });
            Orders.<Map<String, Object>>list(shop.get("cart")).add(itemView(item));
        }
        return new ArrayList<>(shops.values());
    }

    /** "cartID:quantity,..." for the buyer's items; each stays within its product's stock. */
    private synchronized Backend.Reply changeQuantities(String changes) {
        for (String change : String.valueOf(changes).split(",")) {
            String[] pair = change.split(":");
            Map<String, Object> item = pair.length == 2 ? cartItem(pair[0]) : null;
            if (item == null) {
                return Backend.json(400, Map.of("status", 0));
            }
            Map<String, Object> product = backend.catalogue.products.get(item.get("productID"));
            item.put("quantity", Math.max(1, Math.min(stock(product), (int) Backend.number(pair[1]))));
        }
        return Backend.status(1);
    }

    private Map<String, Object> cartItem(String cartID) {
        for (List<Map<String, Object>> cart : backend.catalogue.carts.values()) {
            Map<String, Object> item = Accounts.find(cart, cartID);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    private synchronized Backend.Reply deleteFromCart(String cartID) {
        Map<String, Object> item = cartItem(cartID);
        if (item == null) {
            return Backend.json(404, Map.of("status", 0));
        }
        cartOf((String) item.get("userID")).remove(item);
        return Backend.status(1);
    }

    // ---- orders

    @SuppressWarnings("unchecked")
    static <T> List<T> list(Object list) {
        return (List<T>) list;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object map) {
        return (Map<String, Object>) map;
    }

    /**
     * The checkout: one order for the chosen cart items of every shop, priced as the products are
     * now, less each shop's voucher (when its minimum is met) and the cash voucher. The items
     * leave the cart, the stock is held for the buyer and the vouchers are used.
     */
    private synchronized Backend.Reply create(Map<String, String> p) {
        Accounts.User buyer = backend.accounts.byId(p.get("userID"));
        List<Map<String, Object>> carts = Backend.GSON.fromJson(p.getOrDefault("cart", "[]"),
                new TypeToken<List<Map<String, Object>>>() { }.getType());
        Map<String, Object> address = Backend.GSON.fromJson(p.getOrDefault("shippingAddressDic", "{}"),
                new TypeToken<Map<String, Object>>() { }.getType());
        if (buyer == null || carts == null || carts.isEmpty() || address == null || address.get("name") == null) {
            return Backend.json(400, Map.of("status", 0));
        }
        String now = Backend.now(), orderID = String.valueOf(orders.size() + 1);
        List<Map<String, Object>> shopOrders = new ArrayList<>(), taken = new ArrayList<>(), used = new ArrayList<>();
        double bill = 0;
        for (Map<String, Object> cart : carts) {
            double items = 0;
            List<Map<String, Object>> bought = new ArrayList<>();
            for (Object chosen : list(cart.get("cart"))) {
                Map<String, Object> item = Accounts.find(cartOf(buyer.id), String.valueOf(cast(chosen).get("id")));
                Map<String, Object> shown = item == null ? null : itemView(item);
                if (shown == null || !item.get("shopID").equals(cart.get("id")) || (Integer) shown.get("outOfStock") == 1) {
                    return Backend.json(400, Map.of("status", 0, "description", "The cart has changed"));
                }
                shown.put("orderStatus", "0");
                items += (Double) shown.get("cartAmount");
                bought.add(shown);
                taken.add(item);
            }
            Map<String, Object> voucher = cast(cart.get("selectedVoucherDic"));
            Map<String, Object> record = voucher == null ? null : backend.vouchers.usable(buyer.id, String.valueOf(voucher.get("id")), 0);
            double discount = 0;
            if (record != null && cart.get("id").equals(record.get("shopID")) && items >= ((Number) record.get("minimumSpent")).doubleValue()) {
                discount = items * ((Number) record.get("discountRate")).doubleValue() / 100;
                used.add(record);
            }
            Map<String, Object> shopOrder = new LinkedHashMap<>();
            shopOrder.put("id", String.valueOf(++lastShopOrderID));
            shopOrder.put("claimRecordID", "");
            shopOrder.put("orderDate", now);
            shopOrder.put("updatedDate", now);
            shopOrder.put("noteToSeller", String.valueOf(cart.getOrDefault("noteToSeller", "")));
            shopOrder.put("orderPaymentID", orderID);
            shopOrder.put("userID", buyer.id);
            shopOrder.put("shopID", cart.get("id"));
            List<String> ids = new ArrayList<>();
            for (Map<String, Object> item : bought) {
                ids.add((String) item.get("id"));
                item.put("orderShopID", shopOrder.get("id"));
            }
            shopOrder.put("cartItemArray", String.join(",", ids));
            shopOrder.put("shopVoucherID", discount > 0 ? record.get("id") : "");
            shopOrder.put("shopVoucherRecordID", discount > 0 ? record.get("voucherRecordID") : "");
            shopOrder.put("totalShopAmount", items - discount);
            for (String field : new String[]{"Address1", "Address2", "Address3", "City", "State", "Postcode"}) {
                shopOrder.put("shipping" + field, String.valueOf(address.getOrDefault(field.toLowerCase(), "")));
            }
            shopOrder.put("shippingCountry", String.valueOf(address.getOrDefault("country", "")));
            shopOrder.put("shippingName", String.valueOf(address.get("name")));
            shopOrder.put("shippingContact", address.getOrDefault("countryCode", "") + String.valueOf(address.getOrDefault("contact", "")));
            for (String date : new String[]{"paymentSuccessDate", "orderShipOutDate", "orderReceivedDate"}) {
                shopOrder.put(date, "");
            }
            shopOrder.put("shippingCompanyID", 0);
            shopOrder.put("shippingCompanyURL", "");
            shopOrder.put("shippingCode", "");
            shopOrder.put("paymentMethod", p.getOrDefault("paymentMethod", ""));
            shopOrder.put("transactionNumber", "");
            shopOrder.put("status", "0");
            shopOrder.put("orderStatus", String.valueOf(AWAITING_PAYMENT));
            shopOrder.put("settlement", "0");
            shopOrder.put("cart", bought);
            shopOrders.add(shopOrder);
            bill += items - discount;
        }
        Map<String, Object> cash = p.getOrDefault("cashVoucherDic", "").isEmpty() ? null
                : Backend.GSON.fromJson(p.get("cashVoucherDic"), new TypeToken<Map<String, Object>>() { }.getType());
        Map<String, Object> cashRecord = cash == null ? null : backend.vouchers.usable(buyer.id, String.valueOf(cash.get("id")), 1);
        if (cashRecord != null) {
            bill -= ((Number) cashRecord.get("value")).doubleValue();
            used.add(cashRecord);
        }
        for (Map<String, Object> item : taken) {
            Map<String, Object> product = backend.catalogue.products.get(item.get("productID"));
            product.put("quantitySold", (Integer) product.get("quantitySold") + (Integer) item.get("quantity"));
            cartOf(buyer.id).remove(item);
        }
        for (Map<String, Object> record : used) {
            backend.vouchers.use((String) record.get("voucherRecordID"), orderID);
        }
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("id", orderID);
        order.put("status", "0");
        order.put("transactionNumber", "");
        order.put("orderDate", now);
        order.put("updatedDate", now);
        order.put("paymentSuccessDate", "");
        List<String> shopOrderIDs = new ArrayList<>();
        for (Map<String, Object> shopOrder : shopOrders) {
            shopOrderIDs.add((String) shopOrder.get("id"));
        }
        order.put("orderShopArray", String.join(",", shopOrderIDs));
        order.put("paymentMethod", p.getOrDefault("paymentMethod", ""));
        order.put("totalBillAmount", Math.max(0, bill));
        order.put("totalVoucherUsed", used.size());
        order.put("userID", buyer.id);
        order.put("orderType", AWAITING_PAYMENT);
        order.put("shopOrderArray", shopOrders);
        orders.add(order);
        return Backend.ok(Map.of("status", 1, "orderPaymentID", orderID));
    }

    private static int state(Map<String, Object> shopOrder) {
        return Integer.parseInt((String) shopOrder.get("orderStatus"));
    }

    /**
     * The user's orders whose shop orders (the buyer's by userID, the seller's by shopID) are in
     * the state, or all of them for -1, each holding just those shop orders with the shops and
     * buyers as the app shows them.
     */
    private synchronized List<Map<String, Object>> list(String userID, String role, int state) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Map<String, Object> order = orders.get(i);
            List<Map<String, Object>> shown = new ArrayList<>();
            int least = RECEIVED;
            for (Object item : list(order.get("shopOrderArray"))) {
                Map<String, Object> shopOrder = cast(item);
                int at = state(shopOrder);
                if (String.valueOf(userID).equals(shopOrder.get(role)) && (state < 0 || at == state)) {
                    Map<String, Object> view = new LinkedHashMap<>(shopOrder);
                    view.put("shopDic", backend.accounts.userJson(backend.accounts.byId((String) shopOrder.get("shopID"))).get("userProfileDic"));
                    view.put("buyerDic", backend.accounts.userJson(backend.accounts.byId((String) shopOrder.get("userID"))).get("userProfileDic"));
                    int company = ((Number) shopOrder.get("shippingCompanyID")).intValue();
                    view.put("shippingDic", Map.of("id", String.valueOf(company), "name", COURIERS.get(company),
                            "trackingURL", shopOrder.get("shippingCompanyURL")));
                    shown.add(view);
                    least = Math.min(least, Math.min(at, RECEIVED));
                }
            }
            if (!shown.isEmpty()) {
                Map<String, Object> view = new LinkedHashMap<>(order);
                view.put("shopOrderArray", shown);
                view.put("orderType", state < 0 ? least : state);
                found.add(view);
            }
        }
        return found;
    }

    private Map<String, Object> order(String orderID) {
        return Accounts.find(orders, orderID);
    }

    /** Marks an unpaid order paid: its shop orders then wait for their sellers. */
    private void markPaid(Map<String, Object> order, String transactionNumber) {
        String now = Backend.now();
        order.put("status", "1");
        order.put("transactionNumber", transactionNumber);
        order.put("paymentSuccessDate", now);
        order.put("updatedDate", now);
        for (Object item : list(order.get("shopOrderArray"))) {
            Map<String, Object> shopOrder = cast(item);
            shopOrder.put("paymentSuccessDate", now);
            shopOrder.put("updatedDate", now);
            shopOrder.put("transactionNumber", transactionNumber);
            shopOrder.put("status", "1");
            shopOrder.put("orderStatus", String.valueOf(AWAITING_SHIP_OUT));
        }
    }

    /**
     * A payment the app reports: a gateway transaction the gateway approved for this order, or a
     * bank-transfer receipt (an upload) that the order keeps.
     */
    private synchronized Backend.Reply registerPayment(Map<String, String> p) {
        Map<String, Object> order = order(p.get("orderPaymentID"));
        String receipt = p.get("receiptImageID");
        boolean proven = receipt != null ? backend.catalogue.hasUpload(receipt)
                : backend.payments.paid(p.get("transactionNumber"), p.get("orderPaymentID"));
        if (order == null || !"0".equals(order.get("status")) || !proven) {
            return Backend.json(400, Map.of("status", 0));
        }
        if (receipt != null) {
            order.put("receiptImageID", receipt);
        }
        markPaid(order, p.getOrDefault("transactionNumber", ""));
        return Backend.status(1);
    }

    /** Pays the order from the buyer's balance, after the transaction password; the amount must be the bill. */
    private synchronized Backend.Reply payWithFunds(Map<String, String> p) {
        Accounts.User buyer = backend.accounts.byId(p.get("userID"));
        Map<String, Object> order = order(p.get("orderPaymentID"));
        double amount = Backend.number(p.get("amount"));
        if (buyer == null || order == null || !buyer.id.equals(order.get("userID")) || !"0".equals(order.get("status"))) {
            return Backend.json(400, Map.of("status", "0"));
        }
        if (!buyer.transactionPasswordIs(p.get("transactionPassword"))) {
            return Backend.ok(Map.of("status", "0", "description", "The transaction password is wrong."));
        }
        double bill = ((Number) order.get("totalBillAmount")).doubleValue();
        if (Math.abs(amount - bill) > 0.005 || buyer.availableBalance < bill) {
            return Backend.ok(Map.of("status", "0", "description", "The balance is too low."));
        }
        buyer.fundBalance -= bill;
        buyer.availableBalance -= bill;
        move(buyer.id, 3, -bill, order, null);
        markPaid(order, "FB" + order.get("id"));
        return Backend.status(1);
    }

    /** Records a balance movement (0 settlement, 1 withdrawal, 2 refund, 3 payment). */
    synchronized Map<String, Object> move(String userID, int type, double amount, Map<String, Object> order, Map<String, Object> shopOrder) {
        Map<String, Object> move = new LinkedHashMap<>();
        move.put("id", String.valueOf(fundMoves.size() + 1));
        move.put("userID", userID);
        move.put("type", type);
        move.put("transactionDate", Backend.now());
        move.put("totalAmount", amount);
        move.put("transactionReference", order == null ? "" : "ORDER-" + order.get("id"));
        move.put("orderShopID", shopOrder == null ? "" : shopOrder.get("id"));
        move.put("cartID", shopOrder == null ? "" : shopOrder.get("cartItemArray"));
        move.put("orderPaymentID", order == null ? "" : order.get("id"));
        move.put("withdrawalHistoryID", "");
        fundMoves.add(move);
        return move;
    }

    private Map<String, Object> shopOrder(String shopOrderID) {
        for (Map<String, Object> order : orders) {
            Map<String, Object> shopOrder = Accounts.find(list(order.get("shopOrderArray")), shopOrderID);
            if (shopOrder != null) {
                return shopOrder;
            }
        }
        return null;
    }

    /** The seller hands a paid shop order to a courier, with its tracking code. */
    private synchronized Backend.Reply shipOut(String shopOrderID, String companyID, String code) {
        Map<String, Object> shopOrder = shopOrder(shopOrderID);
        int company = (int) Backend.number(companyID);
        if (shopOrder == null || state(shopOrder) != AWAITING_SHIP_OUT || company <= 0 || !COURIERS.containsKey(company)
                || code == null || code.trim().isEmpty()) {
            return Backend.json(400, Map.of("status", 0));
        }
        String now = Backend.now();
        shopOrder.put("orderStatus", String.valueOf(SHIPPED));
        shopOrder.put("orderShipOutDate", now);
        shopOrder.put("updatedDate", now);
        shopOrder.put("shippingCompanyID", company);
        shopOrder.put("shippingCode", code.trim());
        shopOrder.put("shippingCompanyURL", Backend.BASE_URL + "tracking.php?courier=" + company + "&code=" + code.trim());
        return Backend.status(1);
    }

    /**
     * The courier's delivery of a shipped shop order, which the app has no screen for; a run or
     * test records it. The buyer then reviews it, and the seller is settled: what the shop order
     * came to, less the service fee, goes to the seller's balance.
     */
    public synchronized void deliver(String shopOrderID) {
        Map<String, Object> shopOrder = shopOrder(shopOrderID);
        if (shopOrder == null || state(shopOrder) != SHIPPED) {
            throw new IllegalStateException("shop order " + shopOrderID + " is not on its way");
        }
        shopOrder.put("orderStatus", String.valueOf(RECEIVED));
        shopOrder.put("orderReceivedDate", Backend.now());
        shopOrder.put("settlement", "1");
        double due = Math.round(((Number) shopOrder.get("totalShopAmount")).doubleValue() * (1 - SERVICE_FEE_RATE) * 100) / 100.0;
        Accounts.User seller = backend.accounts.byId((String) shopOrder.get("shopID"));
        seller.fundBalance += due;
        seller.availableBalance += due;
        move(seller.id, 0, due, order((String) shopOrder.get("orderPaymentID")), shopOrder);
    }

    /** The ids of the buyer's shop orders, newest last; a run or test names what the courier delivers. */
    public synchronized List<String> shopOrdersOfBuyer(String email) {
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> shopOrder : shopOrdersOf(backend.accounts.byEmail(email).id, "userID")) {
            ids.add((String) shopOrder.get("id"));
        }
        return ids;
    }

    /** The badge counts: the user's shop orders in each state, as buyer and as seller. */
    synchronized int[][] counts(String userID) {
        int[][] counts = new int[2][4];
        for (Map<String, Object> order : orders) {
            for (Object item : list(order.get("shopOrderArray"))) {
                Map<String, Object> shopOrder = cast(item);
                int state = state(shopOrder);
                if (state < 4) {
                    counts[0][state] += userID.equals(shopOrder.get("userID")) ? 1 : 0;
                    counts[1][state] += userID.equals(shopOrder.get("shopID")) ? 1 : 0;
                }
            }
        }
        return counts;
    }

    // ---- reviews

    /**
     * The buyer's review of an item received, once per item: it then shows on the product and
     * counts in its rating.
     */
    private synchronized Backend.Reply review(Map<String, String> p) {
        Map<String, Object> shopOrder = shopOrder(p.get("orderShopID"));
        Accounts.User buyer = backend.accounts.byId(p.get("buyerID"));
        int rating = (int) Backend.number(p.get("rating"));
        if (shopOrder == null || buyer == null || !buyer.id.equals(shopOrder.get("userID")) || state(shopOrder) != RECEIVED
                || rating < 1 || rating > 5) {
            return Backend.json(400, Map.of("status", 0));
        }
        Map<String, Object> item = Accounts.find(list(shopOrder.get("cart")), p.get("cartID"));
        if (item == null || "1".equals(item.get("reviewStatus"))) {
            return Backend.json(400, Map.of("status", 0));
        }
        String now = Backend.now();
        Map<String, Object> review = new LinkedHashMap<>();
        review.put("id", String.valueOf(reviews.size() + 1));
        review.put("buyerID", buyer.id);
        review.put("sellerID", shopOrder.get("shopID"));
        review.put("productID", p.get("productID"));
        review.put("cartID", p.get("cartID"));
        review.put("orderShopID", shopOrder.get("id"));
        review.put("reviewText", p.getOrDefault("reviewText", ""));
        review.put("rating", (double) rating);
        review.put("addedDate", now);
        review.put("updatedDate", now);
        review.put("orderListID", shopOrder.get("orderPaymentID"));
        review.put("username", buyer.username);
        review.put("avatarURL", String.valueOf(buyer.avatarURL));
        reviews.add(review);
        item.put("reviewStatus", "1");
        boolean all = true;
        for (Object each : list(shopOrder.get("cart"))) {
            all &= "1".equals(cast(each).get("reviewStatus"));
        }
        if (all) {
            shopOrder.put("orderStatus", String.valueOf(REVIEWED));
        }
        Accounts.User seller = backend.accounts.byId((String) shopOrder.get("shopID"));
        double sum = 0;
        int count = 0;
        for (Map<String, Object> each : reviews) {
            if (each.get("sellerID").equals(seller.id)) {
                sum += (Double) each.get("rating");
                count++;
            }
        }
        seller.rating = sum / count;
        Map<String, Object> product = backend.catalogue.products.get(p.get("productID"));
        if (product != null) {
            List<String> ids = new ArrayList<>();
            for (Map<String, Object> each : reviewsOf(p.get("productID"))) {
                ids.add((String) each.get("id"));
            }
            product.put("reviewArray", String.join(",", ids));
        }
        return Backend.status(1);
    }

    private synchronized List<Map<String, Object>> reviewsOf(String productID) {
        return Backend.matching(reviews, "productID", productID);
    }

    // ---- the seller's figures

    /** The user's shop orders (the buyer's by userID, the seller's by shopID), in order. */
    private List<Map<String, Object>> shopOrdersOf(String userID, String role) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> order : orders) {
            found.addAll(Backend.matching(list(order.get("shopOrderArray")), role, userID));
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
        for (Map<String, Object> shopOrder : shopOrdersOf(sellerID, "shopID")) {
            String paid = String.valueOf(shopOrder.get("paymentSuccessDate"));
            if (paid.isEmpty() || start == null || end == null || paid.compareTo(start) < 0 || paid.compareTo(end) > 0) {
                continue;
            }
            double items = 0;
            for (Object item : list(shopOrder.get("cart"))) {
                items += ((Number) cast(item).get("cartAmount")).doubleValue();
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
}
