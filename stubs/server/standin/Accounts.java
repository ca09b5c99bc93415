/*
 * Part of the backend stand-in (see Backend): users, e-mail and Facebook sign-in, the
 * transaction password, push ids, profiles and the app-version check.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Accounts {
    /** The oldest app version that may still run; older ones are told to update (a setting). */
    private String minimumVersion = "1.0";

    static class User {
        String id, email = "", password, username, facebookID = "", firstName = "", lastName = "", name = "";
        String avatarURL, pushID = "", countryCode = "", contactNumber = "", shopDescription = "";
        String transactionPassword;
        boolean firstTimeLogin = true;
        double points, fundBalance, availableBalance, rating;
        final List<String> devices = new ArrayList<>();
        /** The address book, in the CONTACT shape, oldest first. */
        final List<Map<String, Object>> addresses = new ArrayList<>();

        /** Whether the user has set a transaction password and it is the one given. */
        boolean transactionPasswordIs(String given) {
            return transactionPassword != null && transactionPassword.equals(given);
        }
    }

    /** A mail the stand-in would send; kept so a run or test can read it. */
    public static class Mail {
        public final String to, subject, body;

        Mail(String to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    private final List<Mail> outbox = new ArrayList<>();
    private final Backend backend;

    Accounts(Backend backend) {
        this.backend = backend;
        backend.endpoints.put("signUpEmail.php", p -> signUp(p));
        backend.endpoints.put("signInEmail.php", p -> signIn(p));
        backend.endpoints.put("signInForgotPassword.php", p -> forgotPassword(p));
        backend.endpoints.put("signInAdvance.php", p -> setTransactionPassword(p));
        backend.endpoints.put("signInFacebook.php", p -> signInFacebook(p));
        backend.endpoints.put("userRegisterAndroidPushID.php", p -> registerPushID(p));
        backend.endpoints.put("userProfileGet.php", p -> profile(p.get("userID")));
        backend.endpoints.put("sellerProfileGet.php", p -> profile(p.get("sellerID")));
        backend.endpoints.put("editPersonalInfo.php", p -> editPersonalInfo(p));
        backend.endpoints.put("versionRequestAndroid.php", p -> Backend.status(older(p.get("version"), minimumVersion()) ? 1 : 0));
        backend.endpoints.put("addressBookGet.php", p -> addresses(p.get("userID")));
        backend.endpoints.put("addressBookAddNew.php", p -> saveAddress(p, false));
        backend.endpoints.put("addressBookEdit.php", p -> saveAddress(p, true));
        backend.endpoints.put("addressBookDelete.php", p -> deleteAddress(p.get("userID"), p.get("addressID")));
    }

    /** Sets the oldest app version the marketplace still serves. */
    public synchronized void setMinimumVersion(String version) {
        minimumVersion = version;
    }

    private synchronized String minimumVersion() {
        return minimumVersion;
    }

    private synchronized Backend.Reply addresses(String userID) {
        User user = byId(userID);
        return user == null ? Backend.json(404, Map.of("status", 0)) : Backend.ok(user.addresses);
    }

    private int lastAddressID;

    /** Adds an address, or with addressID replaces that one of the user's; every field but address3 is needed. */
    private synchronized Backend.Reply saveAddress(Map<String, String> p, boolean edit) {
        User user = byId(p.get("userID"));
        if (user == null) {
            return Backend.json(404, Map.of("status", 0));
        }
        Map<String, Object> address = edit ? find(user.addresses, p.get("addressID")) : new LinkedHashMap<>();
        if (address == null) {
            return Backend.json(404, Map.of("status", 0));
        }
        for (String field : new String[]{"name", "countryCode", "contact", "address1", "address2", "city", "state", "postcode"}) {
            if (p.getOrDefault(field, "").isEmpty()) {
                return Backend.json(400, Map.of("status", 0, "description", field + " is missing"));
            }
        }
        if (!edit) {
            address.put("id", String.valueOf(++lastAddressID));
            address.put("userID", user.id);
            user.addresses.add(address);
        }
        for (String field : new String[]{"countryCode", "contact", "name", "address1", "address2", "address3", "city", "state", "postcode"}) {
            address.put(field, p.getOrDefault(field, ""));
        }
        return Backend.status(1);
    }

    private synchronized Backend.Reply deleteAddress(String userID, String addressID) {
        User user = byId(userID);
        Map<String, Object> address = user == null ? null : find(user.addresses, addressID);
        if (address == null) {
            return Backend.json(404, Map.of("status", 0));
        }
        user.addresses.remove(address);
        return Backend.status(1);
    }

    static Map<String, Object> find(List<Map<String, Object>> records, String id) {
        for (Map<String, Object> record : records) {
            if (record.get("id").equals(id)) {
                return record;
            }
        }
        return null;
    }

    public synchronized List<Mail> outbox() {
        return new ArrayList<>(outbox);
    }

    /** The push id the stand-in has stored for the user with this e-mail, or null. */
    public synchronized String pushIdOf(String email) {
        User user = byEmail(email);
        return user == null ? null : user.pushID;
    }

    synchronized User byId(String id) {
        return id == null ? null : users.get(id);
    }

    User byEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email == null ? "" : email.trim())) {
                return user;
            }
        }
        return null;
    }

    private User newUser(String username) {
        User user = new User();
        user.id = String.valueOf(users.size() + 1);
        user.username = username;
        user.name = username;
        user.avatarURL = Backend.BASE_URL + "image.php?name=avatar" + user.id;
        users.put(user.id, user);
        return user;
    }

    private synchronized Backend.Reply signUp(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        String password = p.getOrDefault("password", "");
        String username = p.getOrDefault("username", "").trim();
        if (email.isEmpty() || password.isEmpty() || username.isEmpty()) {
            return failure(0, "E-mail, password and username are all needed.");
        }
        if (byEmail(email) != null) {
            return failure(0, "This e-mail is already registered.");
        }
        User user = newUser(username);
        user.email = email;
        user.password = password;
        addDevice(user, p.get("uuid"));
        return signedIn(user);
    }

    private synchronized Backend.Reply signIn(Map<String, String> p) {
        User user = byEmail(p.get("email"));
        if (user == null || user.password == null) {
            return failure(0, "This e-mail is not registered.");
        }
        if (!user.password.equals(p.get("password"))) {
            return failure(2, "The password is incorrect.");
        }
        addDevice(user, p.get("uuid"));
        return signedIn(user);
    }

    /** Gives the account a new password and mails it; an unknown e-mail gets status 0. */
    private synchronized Backend.Reply forgotPassword(Map<String, String> p) {
        User user = byEmail(p.get("email"));
        if (user == null || user.password == null) {
            return Backend.status(0);
        }
        user.password = UUID.randomUUID().toString().substring(0, 8);
        outbox.add(new Mail(user.email, "Your new password", "Your new password is " + user.password));
        return Backend.status(1);
    }

    private synchronized Backend.Reply setTransactionPassword(Map<String, String> p) {
        User user = byId(p.get("userID"));
        if (user == null || p.getOrDefault("password", "").isEmpty()) {
            return Backend.json(400, Map.of("status", 0));
        }
        user.transactionPassword = p.get("password");
        user.email = p.getOrDefault("email", user.email);
        user.countryCode = p.getOrDefault("countryCode", user.countryCode);
        user.contactNumber = p.getOrDefault("contact", user.contactNumber);
        return Backend.status(1);
    }

    /** Finds the account of this Facebook id, or opens one, and answers with its profile. */
    private synchronized Backend.Reply signInFacebook(Map<String, String> p) {
        String facebookID = p.getOrDefault("facebookID", "");
        if (facebookID.isEmpty()) {
            return Backend.json(400, Map.of("error", "facebookID is needed"));
        }
        User user = null;
        for (User u : users.values()) {
            if (u.facebookID.equals(facebookID)) {
                user = u;
            }
        }
        if (user == null) {
            user = newUser(p.getOrDefault("name", "user" + facebookID));
            user.facebookID = facebookID;
        }
        user.name = p.getOrDefault("name", user.name);
        user.firstName = p.getOrDefault("firstName", user.firstName);
        user.lastName = p.getOrDefault("lastName", user.lastName);
        user.avatarURL = p.getOrDefault("avatarURL", user.avatarURL);
        if (p.containsKey("email") && user.email.isEmpty()) {
            user.email = p.get("email");
        }
        addDevice(user, p.get("uuid"));
        return signedIn(user);
    }

    private synchronized Backend.Reply registerPushID(Map<String, String> p) {
        User user = byId(p.get("userID"));
        if (user != null) {
            user.pushID = p.getOrDefault("androidPushID", "");
            addDevice(user, p.get("uuid"));
        }
        return Backend.status(1);
    }

    private synchronized Backend.Reply profile(String userID) {
        User user = byId(userID);
        return user == null ? Backend.json(404, Map.of("error", "no such user")) : Backend.ok(userJson(user));
    }

    /** Form (a) changes the contact, e-mail and shop description; form (b) the password. */
    private synchronized Backend.Reply editPersonalInfo(Map<String, String> p) {
        User user = byId(p.get("userID"));
        if (user == null) {
            return Backend.json(404, Map.of("status", 0));
        }
        if (p.containsKey("newPassword")) {
            if (user.password == null || !user.password.equals(p.get("oldPassword"))) {
                return Backend.status(0);
            }
            user.password = p.get("newPassword");
            return Backend.status(1);
        }
        user.contactNumber = p.getOrDefault("contact", user.contactNumber);
        user.email = p.getOrDefault("email", user.email);
        user.shopDescription = p.getOrDefault("aboutMe", user.shopDescription);
        return Backend.status(1);
    }

    private static void addDevice(User user, String uuid) {
        if (uuid != null && !uuid.isEmpty() && !user.devices.contains(uuid)) {
            user.devices.add(uuid);
        }
    }

    private static Backend.Reply failure(int status, String description) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status);
        body.put("description", description);
        return Backend.ok(body);
    }

    private Backend.Reply signedIn(User user) {
        Map<String, Object> body = userJson(user);
        body.put("status", 1);
        user.firstTimeLogin = false;
        return Backend.ok(body);
    }

    /** The USER shape: flags outside, the profile under userProfileDic. */
    Map<String, Object> userJson(User user) {
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("id", user.id);
        profile.put("email", user.email);
        profile.put("username", user.username);
        profile.put("rate", user.rating / 5.0);
        profile.put("usersAdvancedID", user.id);
        profile.put("timezone", "UTC");
        profile.put("countryCode", user.countryCode);
        profile.put("contactNumber", user.contactNumber);
        profile.put("facebookID", user.facebookID);
        profile.put("firstName", user.firstName);
        profile.put("lastName", user.lastName);
        profile.put("name", user.name);
        profile.put("avatarURL", user.avatarURL);
        profile.put("pushID", user.pushID);
        profile.put("pushNotificationBadgeCount", 0);
        profile.put("qrCodeID", user.id);
        profile.put("shopDescription", user.shopDescription);
        profile.put("deviceIDArray", String.join(",", user.devices));
        profile.put("addressBookArray", "");
        profile.put("watchListsArray", "");
        profile.put("likeListsArray", String.join(",", backend.catalogue.likedBy(user.id)));
        profile.put("viewListsArray", String.join(",", backend.catalogue.viewedBy(user.id)));
        profile.put("orderListsArray", "");
        profile.put("productListsArray", String.join(",", backend.catalogue.soldBy(user.id)));
        profile.put("voucherListsArray", "");
        profile.put("createdVoucherListsArray", "");
        profile.put("questionFromBuyerNotification", 0);
        profile.put("answerFromSellerNotification", 0);
        profile.put("onlineStatus", 1);
        profile.put("points", user.points);
        profile.put("fundBalance", user.fundBalance);
        profile.put("availableBalance", user.availableBalance);
        Map<String, Object> bankAccount = backend.funds.accountOf(user.id);
        if (bankAccount != null) {
            profile.put("bankAccountDic", bankAccount);
        }
        profile.put("rating", user.rating);
        profile.put("totalSoldItem", 0);
        profile.put("totalSellingItem", backend.catalogue.soldBy(user.id).size());
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("isFirstTimeLogin", user.firstTimeLogin ? 1 : 0);
        body.put("isTransactionPasswordSet", user.transactionPassword != null ? 1 : 0);
        body.put("userProfileDic", profile);
        return body;
    }

    /** Compares dotted versions by number: "1.9" is older than "1.10". */
    static boolean older(String version, String than) {
        String[] a = String.valueOf(version).split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parse(a[i]) : 0, y = i < b.length ? parse(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
