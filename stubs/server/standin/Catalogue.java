/*
 * Part of the backend stand-in (see Backend): the shop's categories and banners, the products
 * and each user's lists of them, the badge counts of the transactions tab, the chat-room list,
 * and the images it hands out (drawn here as plain coloured squares).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class Catalogue {
    /** The categories the shop opens with, in their display order. */
    private static final String[] CATEGORIES = {"Men", "Women", "Baby & kids", "Electronics & gadgets", "Muslimah",
            "Cameras", "Health & beauty", "Home & garden"};

    final List<Map<String, Object>> categories = new ArrayList<>();
    final List<Map<String, Object>> banners = new ArrayList<>();
    /** Products by id, each in the PRODUCT shape. */
    final Map<String, Map<String, Object>> products = new LinkedHashMap<>();
    final Map<String, List<String>> likes = new LinkedHashMap<>();
    final Map<String, List<String>> views = new LinkedHashMap<>();
    /** Each buyer's cart items and each user's orders, by user id. */
    final Map<String, List<Map<String, Object>>> carts = new LinkedHashMap<>();
    final List<Map<String, Object>> orders = new ArrayList<>();
    /** Chat messages in the MSG shape, oldest first. */
    final List<Map<String, Object>> messages = new ArrayList<>();

    Catalogue(Backend backend) {
        String created = Backend.now();
        for (int i = 0; i < CATEGORIES.length; i++) {
            Map<String, Object> category = new LinkedHashMap<>();
            category.put("id", String.valueOf(i + 1));
            category.put("position", i);
            category.put("name", CATEGORIES[i]);
            category.put("viewCount", 0);
            category.put("imageURL", Backend.BASE_URL + "image.php?name=category" + (i + 1));
            categories.add(category);
        }
        Map<String, Object> banner = new LinkedHashMap<>();
        banner.put("id", "1");
        banner.put("createdDate", created);
        banner.put("updatedDate", created);
        banner.put("active", 1);
        banner.put("position", 0);
        banner.put("type", 1);
        banner.put("imageURL", Backend.BASE_URL + "image.php?name=banner1");
        banner.put("title", "Gadgets week");
        banner.put("description", "Electronics & gadgets");
        banner.put("productID", "");
        banner.put("categoryID", "4");
        banner.put("url", "");
        banners.add(banner);

        backend.endpoints.put("categoryGet.php", p -> Backend.ok(categories));
        backend.endpoints.put("bannerGet.php", p -> Backend.ok(activeBanners()));
        backend.endpoints.put("image.php", p -> Backend.image(png(p.getOrDefault("name", ""))));
        backend.endpoints.put("likeListsGet.php", p -> Backend.ok(productsOf(likedBy(p.get("userID")))));
        backend.endpoints.put("viewedListsGet.php", p -> Backend.ok(productsOf(viewedBy(p.get("userID")))));
        backend.endpoints.put("sellingListsGet.php", p -> Backend.ok(productsOf(soldBy(p.get("userID")))));
        backend.endpoints.put("listsGet.php", p -> Backend.ok(badges(p.get("userID"))));
        backend.endpoints.put("messageUserListGet.php", p -> Backend.ok(chatRooms(p.get("userID"))));
    }

    private synchronized List<Map<String, Object>> activeBanners() {
        List<Map<String, Object>> active = new ArrayList<>();
        for (Map<String, Object> banner : banners) {
            if (Integer.valueOf(1).equals(banner.get("active"))) {
                active.add(banner);
            }
        }
        return active;
    }

    synchronized List<String> likedBy(String userID) {
        return new ArrayList<>(likes.getOrDefault(userID, List.of()));
    }

    synchronized List<String> viewedBy(String userID) {
        return new ArrayList<>(views.getOrDefault(userID, List.of()));
    }

    synchronized List<String> soldBy(String userID) {
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> product : products.values()) {
            if (product.get("userID").equals(userID)) {
                ids.add((String) product.get("id"));
            }
        }
        return ids;
    }

    private synchronized List<Map<String, Object>> productsOf(List<String> ids) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : ids) {
            if (products.containsKey(id)) {
                list.add(products.get(id));
            }
        }
        return list;
    }

    /** The transactions tab's badges: the user's orders in each state, as buyer and as seller. */
    private synchronized Map<String, Object> badges(String userID) {
        int[] buy = new int[4], sell = new int[4];
        for (Map<String, Object> order : orders) {
            int state = (Integer) order.get("orderType");
            if (state >= 0 && state < 4) {
                if (order.get("userID").equals(userID)) {
                    buy[state]++;
                }
                if (order.get("shopID").equals(userID)) {
                    sell[state]++;
                }
            }
        }
        Map<String, Object> buyer = new LinkedHashMap<>();
        buyer.put("awaitingPayment", buy[0]);
        buyer.put("awaitingShipOut", buy[1]);
        buyer.put("awaitingShipment", buy[2]);
        buyer.put("awaitingReview", buy[3]);
        buyer.put("shoppingCart", carts.getOrDefault(userID, List.of()).size());
        Map<String, Object> seller = new LinkedHashMap<>();
        seller.put("awaitingPayment", sell[0]);
        seller.put("newOrders", sell[1]);
        seller.put("shippedOut", sell[2]);
        seller.put("itemReceived", sell[3]);
        seller.put("faq", 0);
        return Map.of("buy", buyer, "sell", seller);
    }

    /** One room per opponent the user has exchanged messages with, newest message as preview. */
    private synchronized List<Map<String, Object>> chatRooms(String userID) {
        Map<String, Map<String, Object>> rooms = new LinkedHashMap<>();
        for (Map<String, Object> message : messages) {
            String from = (String) message.get("fromID"), to = (String) message.get("toID");
            if (userID != null && (userID.equals(from) || userID.equals(to))) {
                Map<String, Object> room = new LinkedHashMap<>(message);
                room.put("opponentID", userID.equals(from) ? to : from);
                rooms.put((String) room.get("opponentID"), room);
            }
        }
        return new ArrayList<>(rooms.values());
    }

    /** A 32 x 32 PNG of one colour, chosen by the name, so each picture is told apart. */
    static byte[] png(String name) {
        int rgb = 0x404040 | (name.hashCode() & 0xBFBFBF);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < 32; y++) {
                    z.write(0);
                    for (int x = 0; x < 32; x++) {
                        z.write(rgb >> 16);
                        z.write(rgb >> 8);
                        z.write(rgb);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(data, "IHDR", new byte[]{0, 0, 0, 32, 0, 0, 0, 32, 8, 2, 0, 0, 0});
            chunk(data, "IDAT", raw.toByteArray());
            chunk(data, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
