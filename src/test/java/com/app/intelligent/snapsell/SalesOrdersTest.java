package com.app.intelligent.snapsell;

import static com.app.intelligent.snapsell.Flows.clickRow;
import static com.app.intelligent.snapsell.Flows.newEmail;
import static com.app.intelligent.snapsell.Flows.newUserMain;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import standin.Backend;

/** A seller's orders, shipping out and the sales summary, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SalesOrdersTest {
    private Backend backend;

    @Before
    public void boot() throws Exception {
        backend = Phone.boot();
        SnapSellApplication.instance().setCurrentUser(null);
    }

    /** The transactions tab with its sell rows showing. */
    private static Activity sellRows(Activity main) {
        Activity transactions = Phone.openTab(main, 1);
        ((RadioGroup) transactions.findViewById(R.id.transaction_selection_group)).check(R.id.sell_radio);
        Phone.settle();
        return transactions;
    }

    /** The seller's newest order to ship, sent out with the courier and tracking code. */
    static Activity shipOut(Activity sellerMain, String courier, String code) throws Exception {
        Activity newOrders = SellingTest.sellRow(sellerMain, "New orders");
        Flows.tapText(newOrders, "Enter shipment info");
        Activity details = Phone.startNext(newOrders);
        android.widget.Spinner couriers = (android.widget.Spinner) details.findViewById(R.id.shipping_company_spinner);
        for (int i = 0; i < couriers.getCount(); i++) {
            if (couriers.getItemAtPosition(i).equals(courier)) {
                couriers.setSelection(i);
            }
        }
        Flows.type(details, R.id.shipping_code_text, code);
        Flows.click(details, R.id.submit_button);
        Phone.returnResult(details);
        return newOrders;
    }

    @Test
    public void theSalesSummaryAsksForThePastMonthAsTheScreenWroteIt() throws Exception {
        Activity transactions = sellRows(newUserMain(newEmail()));
        clickRow((ListView) transactions.findViewById(android.R.id.list), "Sales summary");
        Phone.startNext(transactions);

        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.MONTH, -1);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(day.format(monthAgo.getTime()) + " 00:00:00", backend.lastRead("salesSummaryGet.php").get("startDate"));
        assertEquals(day.format(Calendar.getInstance().getTime()) + " 23:59:59", backend.lastRead("salesSummaryGet.php").get("endDate"));
    }
}
