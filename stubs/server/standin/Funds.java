/*
 * Part of the backend stand-in (see Backend): the bank accounts users withdraw to, which the
 * marketplace's staff approve, the withdrawals, and the history of balance movements (kept by
 * Orders as each payment, settlement and withdrawal happens).
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Funds {
    /** A bank account's review states, as its status. */
    static final int REVIEWING = 0, APPROVED = 1, CANCELLED = 2;

    private final Backend backend;
    /** Each user's latest bank account in the BANK shape, by user id. */
    private final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
    /** Withdrawal requests in the WDTX shape, oldest first. */
    private final List<Map<String, Object>> withdrawals = new ArrayList<>();
    private int lastAccountID;

    Funds(Backend backend) {
        this.backend = backend;
        backend.endpoints.put("bankAccountRegister.php", p -> register(p));
        backend.endpoints.put("bankAccountCancel.php", p -> cancel(p.get("userID"), p.get("bankAccountID")));
        backend.endpoints.put("withdrawFundRequest.php", p -> withdraw(p));
        backend.endpoints.put("fundBalanceGet.php", p -> Backend.ok(inRange(backend.orders.fundMoves, p, "transactionDate")));
        backend.endpoints.put("withdrawalHistoryGet.php", p -> Backend.ok(inRange(withdrawals, p, "createdDate")));
    }

    /** The user's bank account, or null when there is none or it was cancelled. */
    synchronized Map<String, Object> accountOf(String userID) {
        Map<String, Object> account = accounts.get(userID);
        return account == null || account.get("status").equals(CANCELLED) ? null : account;
    }

    /** A new account for review, after the transaction password, with its statement and ID card uploads. */
    private synchronized Backend.Reply register(Map<String, String> p) {
        Accounts.User user = backend.accounts.byId(p.get("userID"));
        if (user == null || accountOf(user.id) != null) {
            return Backend.json(400, Map.of("status", 0));
        }
        if (!user.transactionPasswordIs(p.get("transactionPassword"))) {
            return Backend.json(403, Map.of("status", 0, "description", "The transaction password is wrong."));
        }
        for (String field : new String[]{"accountNumber", "accountName", "bankName", "attachmentID"}) {
            if (p.getOrDefault(field, "").trim().isEmpty()) {
                return Backend.json(400, Map.of("status", 0, "description", field + " is missing"));
            }
        }
        for (String upload : p.get("attachmentID").split(",")) {
            if (!backend.catalogue.hasUpload(upload.trim())) {
                return Backend.json(400, Map.of("status", 0, "description", "no such upload " + upload));
            }
        }
        String now = Backend.now();
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("id", String.valueOf(++lastAccountID));
        account.put("createdDate", now);
        account.put("updatedDate", now);
        account.put("userID", user.id);
        account.put("accountNumber", p.get("accountNumber").trim());
        account.put("accountName", p.get("accountName").trim());
        account.put("bankName", p.get("bankName"));
        account.put("status", REVIEWING);
        account.put("attachmentID", p.get("attachmentID"));
        accounts.put(user.id, account);
        return Backend.status(1);
    }

    private synchronized Backend.Reply cancel(String userID, String accountID) {
        Map<String, Object> account = accountOf(userID);
        if (account == null || !account.get("id").equals(accountID)) {
            return Backend.json(404, Map.of("status", 0));
        }
        account.put("status", CANCELLED);
        account.put("updatedDate", Backend.now());
        return Backend.status(1);
    }

    /** The marketplace's staff approve the user's account under review, which the app has no screen for. */
    public synchronized void approveBankAccount(String email) {
        Map<String, Object> account = accountOf(backend.accounts.byEmail(email).id);
        if (account == null || !account.get("status").equals(REVIEWING)) {
            throw new IllegalStateException("no account under review for " + email);
        }
        account.put("status", APPROVED);
        account.put("updatedDate", Backend.now());
    }

    /**
     * A withdrawal to the approved account: refused (status 0) for a wrong transaction password
     * or more than the available balance; otherwise the amount is held until the bank pays it.
     */
    private synchronized Backend.Reply withdraw(Map<String, String> p) {
        Accounts.User user = backend.accounts.byId(p.get("userID"));
        Map<String, Object> account = user == null ? null : accountOf(user.id);
        double amount = Backend.number(p.get("amount"));
        if (account == null || !account.get("status").equals(APPROVED) || !account.get("id").equals(p.get("bankAccountID"))
                || amount <= 0) {
            return Backend.json(400, Map.of("status", 0));
        }
        if (!user.transactionPasswordIs(p.get("transactionPassword")) || amount > user.availableBalance + 0.005) {
            return Backend.status(0);
        }
        user.availableBalance -= amount;
        String now = Backend.now();
        Map<String, Object> withdrawal = new LinkedHashMap<>();
        withdrawal.put("id", String.valueOf(withdrawals.size() + 1));
        withdrawal.put("userID", user.id);
        withdrawal.put("status", "0");
        withdrawal.put("amount", amount);
        withdrawal.put("bankAccountID", account.get("id"));
        withdrawal.put("createdDate", now);
        withdrawal.put("updatedDate", now);
        withdrawal.put("bankAccountDic", account);
        withdrawals.add(withdrawal);
        backend.orders.move(user.id, 1, -amount, null, null).put("withdrawalHistoryID", withdrawal.get("id"));
        return Backend.status(1);
    }

    /** The user's records whose time falls in the range (the app's "yyyy-MM-dd HH:mm:ss" text), newest first. */
    private synchronized List<Map<String, Object>> inRange(List<Map<String, Object>> records, Map<String, String> p, String time) {
        String start = p.getOrDefault("startDate", ""), end = p.getOrDefault("endDate", "");
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (backend.orders) {
            for (int i = records.size() - 1; i >= 0; i--) {
                Map<String, Object> record = records.get(i);
                String at = (String) record.get(time);
                if (record.get("userID").equals(p.get("userID")) && at.compareTo(start) >= 0 && at.compareTo(end) <= 0) {
                    found.add(record);
                }
            }
        }
        return found;
    }
}
