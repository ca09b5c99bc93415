/*
 * Part of the backend stand-in (see Backend): the shop's categories and banners, the products
 * and each user's lists of them, the uploads, the badge counts of the transactions tab, and the
 * images it hands out (drawn here as plain coloured squares).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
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
    /** Each buyer's cart items (Orders keeps them), by user id. */
    final Map<String, List<Map<String, Object>>> carts = new LinkedHashMap<>();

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
        backend.endpoints.put("likeListsGet.php", p -> Backend.ok(onSale(productsOf(likedBy(p.get("userID"))))));
        backend.endpoints.put("viewedListsGet.php", p -> Backend.ok(onSale(productsOf(viewedBy(p.get("userID"))))));
        backend.endpoints.put("sellingListsGet.php", p -> Backend.ok(productsOf(soldBy(p.get("userID")))));
        backend.endpoints.put("listsGet.php", p -> Backend.ok(badges(p.get("userID"))));
        backend.endpoints.put("imageupload.php", p -> upload(p.get("filefield"), p.get("recallid")));
        backend.endpoints.put("videoFileUpload.php", p -> upload(p.get("filefield"), p.get("recallid")));
        backend.endpoints.put("upload.php", p -> uploaded(p.get("id")));
        backend.endpoints.put("addItem.php", p -> saveProduct(p, null));
        backend.endpoints.put("addItemEdit.php", p -> saveProduct(p, p.get("id")));
        backend.endpoints.put("addRemoveListing.php", p -> setListed(p.get("productID"), "1".equals(p.get("isRemoveFromListing")), p.get("quantity")));
        backend.endpoints.put("productDicGet.php", p -> product(p.get("productID"), p.get("userID")));
        backend.endpoints.put("productList.php", p -> Backend.ok(search(p)));
        backend.endpoints.put("viewHistoryRegister.php", p -> register(views, p.get("userID"), p.get("productIDString"), true));
        backend.endpoints.put("productRegisterLike.php", p -> register(likes, p.get("userID"), p.get("productID"), true));
        backend.endpoints.put("productRegisterUnlike.php", p -> register(likes, p.get("userID"), p.get("productID"), false));
        this.backend = backend;
    }

    private final Backend backend;
    /** Uploaded files by upload id: the bytes and the name the app gave them. */
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final Map<String, String> uploadNames = new LinkedHashMap<>();

    /** Stores a Base64 upload (with or without a data: prefix) and answers its id and URL. */
    private synchronized Backend.Reply upload(String data, String name) {
        if (data == null || data.isEmpty()) {
            return Backend.json(400, Map.of("status", 0));
        }
        return Backend.ok(store(data, name));
    }

    /** Stores the upload and gives the UPLOAD reply: its id and URL. */
    synchronized Map<String, Object> store(String data, String name) {
        byte[] bytes = Base64.getMimeDecoder().decode(data.substring(data.indexOf(',') + 1));
        String id = String.valueOf(uploads.size() + 1);
        uploads.put(id, bytes);
        uploadNames.put(id, String.valueOf(name));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("apiUploadsID", id);
        body.put("fileurl", Backend.BASE_URL + "upload.php?id=" + id);
        return body;
    }

    private synchronized Backend.Reply uploaded(String id) {
        byte[] bytes = uploads.get(id);
        if (bytes == null) {
            return Backend.json(404, Map.of("status", 0));
        }
        String name = uploadNames.get(id).toLowerCase();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        return new Backend.Reply(200, type, bytes, null);
    }

    synchronized int uploadSize(String id) {
        return uploads.containsKey(id) ? uploads.get(id).length : 0;
    }

    /** Whether the upload exists; a run or test checks what the app sent. */
    public synchronized boolean hasUpload(String id) {
        return uploads.containsKey(id);
    }

    /** Lists a new product, or changes the seller's own one, from the addItem form. */
    private synchronized Backend.Reply saveProduct(Map<String, String> p, String id) {
        Accounts.User seller = backend.accounts.byId(p.get("userID"));
        Map<String, Object> product = id == null ? new LinkedHashMap<>() : products.get(id);
        if (seller == null || product == null || (id != null && !seller.id.equals(product.get("userID")))) {
            return Backend.json(404, Map.of("status", 0));
        }
        for (String field : new String[]{"title", "description", "category", "price", "quantity", "photoArray"}) {
            if (p.getOrDefault(field, "").isEmpty()) {
                return Backend.json(400, Map.of("status", 0, "description", field + " is missing"));
            }
        }
        String now = Backend.now();
        if (id == null) {
            id = String.valueOf(products.size() + 1);
            product.put("id", id);
            product.put("disabled", "0");
            product.put("createdDateTime", now);
            product.put("sold", "0");
            product.put("userID", seller.id);
            product.put("sellerID", seller.id);
            product.put("quantitySold", 0);
            product.put("productLike", 0);
            product.put("viewCounts", 0);
            product.put("isRemovedListing", 0);
            products.put(id, product);
        }
        product.put("updatedDateTime", now);
        product.put("sellerName", seller.username);
        product.put("sellerAvatarURL", seller.avatarURL == null ? "" : seller.avatarURL);
        for (String field : new String[]{"title", "description", "keywords", "location", "color", "size", "warranty"}) {
            product.put(field, unquote(p.getOrDefault(field, "")));
        }
        product.put("currencyID", p.getOrDefault("currencyID", "1"));
        product.put("currencyLabel", p.getOrDefault("currencyLabel", "RM"));
        product.put("quantity", Integer.parseInt(p.get("quantity")));
        double price = Double.parseDouble(p.get("price")), discount = Backend.number(p.get("discountPercentage"));
        double actual = p.containsKey("actualPrice") ? Backend.number(p.get("actualPrice")) : price * (100 - discount) / 100;
        product.put("price", price);
        product.put("discountPercentage", discount);
        product.put("actualPrice", actual);
        // The form sends no shipping fee of its own: it is what the selling price adds to the discounted price.
        product.put("shippingFee", Math.max(0, Math.round((actual - price * (100 - discount) / 100) * 100) / 100.0));
        // The app sends the category's position in its list without "all", one below the category id.
        product.put("category", Integer.parseInt(p.get("category")) + 1);
        product.put("itemCondition", (int) Backend.number(p.get("itemCondition")));
        product.put("dealingMethod", (int) Backend.number(p.get("dealingMethod")));
        List<String> photos = new ArrayList<>(), urls = new ArrayList<>();
        for (String upload : p.get("photoArray").split(",")) {
            photos.add(upload.trim());
            urls.add(Backend.BASE_URL + "upload.php?id=" + upload.trim());
        }
        product.put("photoArray", String.join(",", photos));
        product.put("photoURLArray", urls);
        product.put("mainImageURL", urls.get(0));
        product.put("mainImageWidth", 640);
        product.put("mainImageHeight", 640);
        return Backend.ok(Map.of("status", 1, "id", id));
    }

    /** The app escapes quotes in free text as \' for its old server; stored as typed. */
    private static String unquote(String text) {
        return text.replace("\\'", "'");
    }

    /** Takes a product off sale, or puts it back with the given stock. */
    private synchronized Backend.Reply setListed(String productID, boolean remove, String quantity) {
        Map<String, Object> product = products.get(productID);
        if (product == null) {
            return Backend.json(404, Map.of("status", 0));
        }
        product.put("isRemovedListing", remove ? 1 : 0);
        if (!remove && quantity != null && !quantity.isEmpty()) {
            product.put("quantity", Integer.parseInt(quantity));
        }
        product.put("updatedDateTime", Backend.now());
        return Backend.ok(Map.of("status", 1, "isRemovedListing", remove ? 1 : 0));
    }

    /** One product, with whether the asking user likes it. */
    private synchronized Backend.Reply product(String productID, String userID) {
        Map<String, Object> product = products.get(productID);
        if (product == null) {
            return Backend.json(404, Map.of("status", 0));
        }
        Map<String, Object> copy = new LinkedHashMap<>(product);
        copy.put("requestUserLike", likedBy(userID).contains(productID) ? "1" : "0");
        return Backend.ok(copy);
    }

    private static List<Map<String, Object>> onSale(List<Map<String, Object>> products) {
        products.removeIf(product -> !onSale(product));
        return products;
    }

    /** Whether buyers may see the product: listed, and not disabled. */
    static boolean onSale(Map<String, Object> product) {
        return Integer.valueOf(0).equals(product.get("isRemovedListing")) && "0".equals(product.get("disabled"));
    }

    private static final int PAGE_SIZE = 30;

    /**
     * The search: products on sale in the category (0 for all) whose title, description or
     * keywords hold every word of q, priced within the range, new (1), used (2) or both (0);
     * sorted by date, price, likes or views, newest or highest first for even sort types; one page
     * of thirty.
     */
    private synchronized List<Map<String, Object>> search(Map<String, String> p) {
        int category = (int) Backend.number(p.get("categoryID")), type = (int) Backend.number(p.get("productType"));
        int sort = (int) Backend.number(p.get("sortType")), page = (int) Backend.number(p.get("pageNumber"));
        double min = Backend.number(p.get("minPrice")), max = p.containsKey("maxPrice") ? Backend.number(p.get("maxPrice")) : Double.MAX_VALUE;
        String[] words = p.getOrDefault("q", "").toLowerCase().trim().split("\\s+");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> product : products.values()) {
            double price = ((Number) product.get("actualPrice")).doubleValue();
            String text = (product.get("title") + " " + product.get("description") + " " + product.get("keywords")).toLowerCase();
            boolean matches = onSale(product) && (category == 0 || product.get("category").equals(category))
                    && price >= min && price <= max && (type == 0 || product.get("itemCondition").equals(type - 1));
            for (String word : words) {
                matches &= text.contains(word);
            }
            if (matches) {
                found.add(product);
            }
        }
        String[] keys = {"createdDateTime", "actualPrice", "productLike", "viewCounts"};
        Comparator<Map<String, Object>> order = Comparator.comparing(
                product -> (Comparable<Object>) product.get(keys[Math.max(0, Math.min(3, sort / 2))]));
        order = order.thenComparing(product -> Integer.parseInt((String) product.get("id")));
        found.sort(sort % 2 == 0 ? order.reversed() : order);
        return found.subList(Math.min(found.size(), page * PAGE_SIZE), Math.min(found.size(), (page + 1) * PAGE_SIZE));
    }

    /** Adds the product to (or takes it from) the user's likes or views, keeping the counts. */
    private synchronized Backend.Reply register(Map<String, List<String>> lists, String userID, String productID, boolean add) {
        Map<String, Object> product = products.get(productID);
        if (product == null || backend.accounts.byId(userID) == null) {
            return Backend.json(404, Map.of("status", 0));
        }
        List<String> list = lists.computeIfAbsent(userID, k -> new ArrayList<>());
        String count = lists == likes ? "productLike" : "viewCounts";
        if (add && lists == views) {
            list.remove(productID);
            list.add(0, productID);
            product.put(count, (Integer) product.get(count) + 1);
        } else if (add && !list.contains(productID)) {
            list.add(0, productID);
            product.put(count, (Integer) product.get(count) + 1);
        } else if (!add && list.remove(productID)) {
            product.put(count, (Integer) product.get(count) - 1);
        }
        return Backend.status(1);
    }

    /**
     * Puts up a banner as the marketplace's staff would: type 2 opens the product (target is its
     * id), type 3 the seller's shop (target is the seller's e-mail), type 1 a category (its id).
     */
    public synchronized void addBanner(int type, String target, String title) {
        String created = Backend.now();
        Map<String, Object> banner = new LinkedHashMap<>();
        banner.put("id", String.valueOf(banners.size() + 1));
        banner.put("createdDate", created);
        banner.put("updatedDate", created);
        banner.put("active", 1);
        banner.put("position", banners.size());
        banner.put("type", type);
        banner.put("imageURL", Backend.BASE_URL + "image.php?name=banner" + (banners.size() + 1));
        banner.put("title", title);
        banner.put("description", title);
        banner.put("productID", type == 2 ? target : "");
        banner.put("categoryID", type == 1 ? target : "");
        banner.put("url", "");
        banner.put("sellerID", type == 3 ? backend.accounts.byEmail(target).id : "");
        banners.add(banner);
    }

    /** The id of the seller's product with the title; a run or test names products by title. */
    public synchronized String productId(String title) {
        for (Map<String, Object> product : products.values()) {
            if (product.get("title").equals(title)) {
                return (String) product.get("id");
            }
        }
        return null;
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

    /** The transactions tab's badges: the user's shop orders in each state, as buyer and as seller. */
    private synchronized Map<String, Object> badges(String userID) {
        int[][] counts = backend.orders.counts(String.valueOf(userID));
        Map<String, Object> buyer = new LinkedHashMap<>();
        buyer.put("awaitingPayment", counts[0][0]);
        buyer.put("awaitingShipOut", counts[0][1]);
        buyer.put("awaitingShipment", counts[0][2]);
        buyer.put("awaitingReview", counts[0][3]);
        buyer.put("shoppingCart", carts.getOrDefault(userID, List.of()).size());
        Map<String, Object> seller = new LinkedHashMap<>();
        seller.put("awaitingPayment", counts[1][0]);
        seller.put("newOrders", counts[1][1]);
        seller.put("shippedOut", counts[1][2]);
        seller.put("itemReceived", counts[1][3]);
        seller.put("faq", backend.questions.unansweredFor(userID));
        return Map.of("buy", buyer, "sell", seller);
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
