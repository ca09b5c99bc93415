/*
 * Builds server-shaped JSON by hand and feeds it to the model parsers. The tests check that a
 * product list stops at the first bad record, that a user keeps each notification flag, and how a
 * contact's country and address are read. They also cover the field names and totals a cart writes
 * for an order, and matching a payment method by its label.
 */
package com.app.intelligent.snapsell.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The parsers that read the server's JSON, and the rules the screens build on them. */
@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {

    /**
     * Gives a product record with every key the test relies on, so removing one key makes a record
     * fail. Values mix strings and numbers, for example disabled as "0" but quantity as 5.
     */
    static JSONObject product(String id) throws Exception {
        return new JSONObject()
                .put("id", id).put("disabled", "0").put("isRemovedListing", 1)
                .put("createdDateTime", "2026-01-02 03:04:05").put("updatedDateTime", "2026-01-02 03:04:05")
                .put("quantity", 5).put("quantitySold", 1).put("sold", "1").put("userID", "7")
                .put("sellerName", "ann").put("title", "Lamp").put("description", "A lamp")
                .put("keywords", "lamp").put("photoArray", "11 , 12").put("location", "Kuala Lumpur")
                .put("price", 10.5).put("currencyID", "1").put("currencyLabel", "RM")
                .put("discountPercentage", 0).put("actualPrice", 10.5).put("shippingFee", 2)
                .put("color", "red").put("size", "").put("productLike", 3).put("viewCounts", 9)
                .put("warranty", "none").put("category", 4).put("itemCondition", 0).put("dealingMethod", 1)
                .put("photoURLArray", new org.json.JSONArray().put("https://x.example/11.jpg"));
    }

    @Test
    public void productListKeepsItemsBeforeABadOneAndReadsCodes() throws Exception {
        JSONObject broken = product("2");
        // Without category, the second record fails to parse.
        broken.remove("category");
        String json = new org.json.JSONArray().put(product("1")).put(broken).put(product("3")).toString();

        List<ProductItem> items = ProductItem.parseJSonString(json);

        // Only the first item is kept. The third is valid but is still dropped, so parsing stops
        // at the first failure rather than skipping it.
        assertEquals(1, items.size());
        ProductItem item = items.get(0);
        // "11 , 12" is split on the comma and trimmed into two ids.
        assertEquals(Arrays.asList("11", "12"), item.photoArray);
        // Category code 4 reads as ELECTRONICS_GADGETS, and isRemovedListing 1 reads as true.
        assertEquals(ProductCategoryType.ELECTRONICS_GADGETS, item.productCategoryType);
        assertTrue(item.isRemoveListing);
        // Null input gives an empty list, not null or an exception.
        assertEquals(0, ProductItem.parseJSonString(null).size());

        // A round trip through toJSON must keep the photo list and dealing method, so toJSON
        // writes them in a shape the parser reads back.
        ProductItem again = ProductItem.parseJSONObject(item.toJSON());
        assertEquals(item.photoArray, again.photoArray);
        assertEquals(item.productDealingMethodType, again.productDealingMethodType);
    }

    @Test
    public void aUserKeepsEachNotificationSetting() throws Exception {
        // The two flags get different values (0 and 1). The assertions therefore fail if they are
        // swapped or read from the same key.
        JSONObject json = new JSONObject().put("questionFromBuyerNotification", 0).put("answerFromSellerNotification", 1);
        for (String key : ("id username rate usersAdvancedID timezone countryCode contactNumber facebookID firstName lastName name"
                + " avatarURL pushID pushNotificationBadgeCount qrCodeID shopDescription deviceIDArray addressBookArray watchListsArray"
                + " likeListsArray viewListsArray orderListsArray productListsArray voucherListsArray createdVoucherListsArray onlineStatus").split(" ")) {
            // Every other key the test supplies is "1", so only the two flags can tell the fields
            // apart.
            json.put(key, "1");
        }

        SnapSellUser user = SnapSellUser.parseJSONString(json.toString());

        assertEquals(0, user.questionFromBuyerNotification);
        assertEquals(1, user.answerFromSellerNotification);
    }

    @Test
    public void contactMatchesCountryBySuffixAndSkipsEmptyAddressParts() throws Exception {
        JSONObject json = new JSONObject().put("id", "1").put("userID", "7").put("countryCode", "65")
                .put("contact", "123").put("name", "Ann").put("address1", "1 Jalan").put("address2", "")
                .put("address3", "").put("city", "KL").put("state", "").put("postcode", "50000");

        // The parser takes a JSON array, so the one object is wrapped in brackets to give a
        // one-element list.
        ContactItem contact = ContactItem.parseJsonString("[" + json + "]").get(0);

        assertEquals(CountryType.SINGAPORE, contact.countryType);
        // The empty address2, address3 and state are left out. The result is address1 on its own
        // line, then "city, postcode" and the country name.
        assertEquals("1 Jalan\nKL, 50000 Singapore", contact.getFullAddress());
        // An unknown code gives NOT_SET instead of failing.
        assertEquals(CountryType.NOT_SET, CountryType.newInstanceCode("+44"));
    }

    @Test
    public void theOrderPostCarriesEachCartUnderTheServersNames() throws Exception {
        CartItem line = new CartItem();
        line.id = "c1";
        line.quantity = 2;
        // One cart line of quantity 2 at price 10.5, with a shipping fee of 2 in the product
        // record.
        line.productItem = ProductItem.parseJSONObject(product("1"));
        Voucher voucher = new Voucher();
        voucher.id = "v1";
        voucher.discountRate = 10;
        voucher.startDate = new java.util.Date(0);
        voucher.endDate = new java.util.Date(0);
        ShoppingCart cart = new ShoppingCart();
        cart.id = "7";
        cart.cartItems = Arrays.asList(line);
        cart.selectedVoucher = voucher;

        JSONObject json = cart.toJson();

        // toJson writes the items under "cart", each product under "productDic" and the voucher
        // under "selectedVoucherDic".
        assertFalse(json.has("cartItems"));
        assertEquals("Lamp", json.getJSONArray("cart").getJSONObject(0).getJSONObject("productDic").getString("title"));
        // Numbers are written as strings, so the rate of 10 becomes "10.0".
        assertEquals("10.0", json.getJSONObject("selectedVoucherDic").getString("discountRate"));
        // 2 × 10.5 = 21.0, so neither the shipping fee of 2 nor the voucher's rate of 10 changes
        // this total.
        assertEquals("21.0", json.getString("totalAmount"));
        // The second cart is an anonymous subclass whose initializer gives it an empty item list.
        // It adds 0, so the overall total stays 21.0.
        assertEquals(21.0, ShoppingCart.getOverallTotalPrice(Arrays.asList(cart, new ShoppingCart() {{
            cartItems = new java.util.ArrayList<>();
        }})), 0);
    }

    @Test
    public void paymentMethodIsMatchedByItsLocalizedLabel() {
        // The labels come from the app's resources, so a real application Context is needed.
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(PaymentMethodType.FPX, PaymentMethodType.newInstance(context, "fpx"));
        assertEquals(PaymentMethodType.MANUAL_TRANSFER, PaymentMethodType.newInstance(context, "cheque"));
        // FUND_BALANCE carries an empty channel code.
        assertFalse(PaymentMethodType.FUND_BALANCE.channelCode.length() > 0);
    }
}
