package com.app.intelligent.snapsell;

import static com.app.intelligent.snapsell.Flows.click;
import static com.app.intelligent.snapsell.Flows.newEmail;
import static com.app.intelligent.snapsell.Flows.newUserMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.app.intelligent.snapsell.fragment.VideoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.Backend;
import standin.Messages;

/** Chats, the conversations list and push updates, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private Backend backend;

    @Before
    public void boot() throws Exception {
        backend = Phone.boot();
    }

    /** The sender's phone posts a message (the form after the ids, as its chat would send it) to the endpoint. */
    private static void sendAsOtherPhone(String endpoint, String fromID, String toID, String form) throws Exception {
        // The messageID joins the sender, the receiver, the current millis and a fixed suffix, so
        // "7" to "9" gives "7_9_<millis>_000001". The form then follows the ids, e.g.
        // "message=...&type=0".
        Phone.postAsOtherPhone(endpoint, "fromID=" + fromID + "&toID=" + toID + "&messageID=" + fromID + "_" + toID + "_"
                + System.currentTimeMillis() + "_000001&" + form);
    }

    /** The chat's messages, those scrolled out of sight too. */
    private static String chat(Activity chat) {
        return Flows.rows((ListView) chat.findViewById(android.R.id.list));
    }

    /** Types the message into the chat's input field and sends it. */
    private static void send(Activity chat, String text) {
        // The input field is found by its type, not by an id.
        CheckoutTest.find(chat.getWindow().getDecorView(), android.widget.EditText.class, null).setText(text);
        click(chat, R.id.send_button);
    }

    /** The buyer's chat with the product's seller, opened from the product page. */
    private static Activity chatFromProduct(Activity buyerMain, String title) throws Exception {
        Activity page = Flows.productPage(buyerMain, title);
        click(page, R.id.chat_btn);
        return Phone.startNext(page);
    }

    /** The messages tab's conversation rows. */
    private static ListView rooms(Activity messages) {
        return (ListView) messages.findViewById(android.R.id.list);
    }

    /** The conversation row with the user, as the messages tab shows it. */
    private static String room(Activity messages, String email) {
        // Each row is built fresh with getView(i, null, list), so conversations scrolled out of
        // view are also checked.
        ListView list = rooms(messages);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String row = Phone.text(list.getAdapter().getView(i, null, list));
            // The trailing newline ends the match at the row's whole primary_text line, so a name
            // that only starts the same way does not match.
            if (row.contains("primary_text: " + Flows.name(email) + "\n")) {
                return row;
            }
        }
        // Fails the test and names the missing user when no row matches.
        throw new AssertionError("no conversation with " + email);
    }

    @Test
    public void aChatCarriesTextAPhotoAndAProductToTheOtherUser() throws Exception {
        String seller = newEmail(), buyer = newEmail(), other = newEmail();
        newUserMain(other);
        // This must be read before the next sign-up, because the current user changes with each
        // newUserMain or mainAs.
        String otherID = SnapSellApplication.instance().getCurrentUser().id;
        ProductForm.list(Phone.openTab(newUserMain(seller), 2), "Rattan lamp", 75, 2, ProductForm.ELECTRONICS);
        String sellerID = SnapSellApplication.instance().getCurrentUser().id;
        Activity chat = chatFromProduct(newUserMain(buyer), "Rattan lamp");
        // The tap-to-send-product strip is offered only because the chat was opened from a product
        // page.
        assertEquals(android.view.View.VISIBLE, chat.findViewById(R.id.llTapToSendProduct).getVisibility());
        java.util.TimeZone phoneZone = java.util.TimeZone.getDefault();
        // The product and text are sent under a fixed default zone. The finally block restores the
        // JVM's zone even if sending throws, so later tests are unaffected.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kuala_Lumpur"));
        try {
            click(chat, R.id.llTapToSendProduct);
            send(chat, "Is it still available?");
        } finally {
            java.util.TimeZone.setDefault(phoneZone);
        }
        String sent = chat(chat);
        // The product card sent first must come before the text in the chat.
        assertTrue(sent, sent.indexOf("Rattan lamp") < sent.indexOf("Is it still available?"));
        click(chat, R.id.attachment_button);
        // The second item of the attachment dialog leads to a picker whose result is a one-colour
        // photo.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Phone.settle();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ProductForm.photo(0x884422)));
        Phone.settle();
        // In these tests type 1 marks a photo upload. Text goes as 0 and the video below as 2.
        assertEquals("1", backend.lastRead("imageuploadMessage.php").get("type"));

        Activity sellerMain = Flows.mainAs(seller, "secret123");
        // A third user's message reaches the seller before the messages tab opens, so two
        // conversations exist.
        sendAsOtherPhone("messageSubmit.php", otherID, sellerID, "message=Still+open%3F&type=0");
        Activity messages = Phone.openTab(sellerMain, 3);
        // The buyer sent a product, a text and a photo, which gives the badge count of 3.
        assertTrue(room(messages, buyer).contains("badge_text: 3"));
        Flows.clickRow(rooms(messages), Flows.name(other));
        assertTrue(chat(Phone.startNext(messages)).contains("Still open?"));
        Flows.clickRow(rooms(messages), Flows.name(buyer));
        Activity sellerChat = Phone.startNext(messages);
        String shown = chat(sellerChat);
        assertTrue(shown, shown.contains("Is it still available?") && shown.contains("Rattan lamp"));
        // Opening the conversation reports a read for the signed-in seller.
        assertEquals(backend.lastRead("messageRegisterRead.php").get("userID"), SnapSellApplication.instance().getCurrentUser().id);
        send(sellerChat, "Yes, it is.");

        // The buyer reaches the same conversation again through the product page and sees the
        // seller's reply.
        Activity buyerChat = chatFromProduct(Flows.mainAs(buyer, "secret123"), "Rattan lamp");
        assertTrue(chat(buyerChat).contains("Yes, it is."));
        messages = Phone.openTab(Flows.mainAs(seller, "secret123"), 3);
        // After the seller opened the conversation, the buyer's row shows no badge at all, not
        // even a zero.
        assertFalse(room(messages, buyer).contains("badge_text"));
    }

    @Test
    public void aVideoMessageOpensThePlayer() throws Exception {
        String seller = newEmail(), buyer = newEmail();
        newUserMain(seller);
        String sellerID = SnapSellApplication.instance().getCurrentUser().id;
        Activity messages = Phone.openTab(newUserMain(buyer), 3);
        String buyerID = SnapSellApplication.instance().getCurrentUser().id;
        // The video arrives as a base64 upload from the seller's phone, so the buyer's chat holds
        // a video row.
        sendAsOtherPhone("imageuploadMessage.php", sellerID, buyerID,
                "message=&type=2&mode=base64&recallid=clip.mp4&filefield=AAAAGGZ0eXBtcDQy");
        messages = Phone.openTab(Flows.mainAs(buyer, "secret123"), 3);
        Flows.clickRow(rooms(messages), Flows.name(seller));
        Activity chat = Phone.startNext(messages);
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        // Every row whose video layout is visible gets tapped. Phone.startNext then picks up the
        // activity that the tap started.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View video = list.getAdapter().getView(i, null, list).findViewById(R.id.flVideoLayout);
            if (video != null && video.getVisibility() == android.view.View.VISIBLE) {
                video.performClick();
                Phone.settle();
            }
        }
        assertTrue(Flows.fragmentOf(Phone.startNext(chat)) instanceof VideoFragment);
    }

    @Test
    public void aLongPressDeletesTheConversationFromThePhone() throws Exception {
        String seller = newEmail(), buyer = newEmail();
        ProductForm.list(Phone.openTab(newUserMain(seller), 2), "Tin lantern", 30, 2, ProductForm.ELECTRONICS);
        Activity chat = chatFromProduct(newUserMain(buyer), "Tin lantern");
        send(chat, "Hello");
        Activity main = Flows.mainAs(buyer, "secret123");
        Activity messages = Phone.openTab(main, 3);
        assertTrue(Flows.rows(rooms(messages)).contains("Hello"));
        ListView list = rooms(messages);
        // The listener is called directly on row 0, which is the fresh buyer's only conversation.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Phone.settle();
        // The open tab drops the row at once.
        assertFalse(Flows.rows(rooms(messages)).contains("Hello"));
        // A newly opened tab must also lack the row, so the deletion outlasts the first list.
        assertFalse(Flows.rows(rooms(Phone.openTab(main, 3))).contains("Hello"));
    }

    @Test
    public void aPushRefreshesTheOpenMessagesTab() throws Exception {
        String seller = newEmail(), buyer = newEmail();
        newUserMain(seller);
        String sellerID = SnapSellApplication.instance().getCurrentUser().id;
        Activity messages = Phone.openTab(newUserMain(buyer), 3);
        String buyerID = SnapSellApplication.instance().getCurrentUser().id;
        // Establishes that the row is absent before the push, so the next check proves the push
        // caused it.
        assertFalse(Flows.rows(rooms(messages)).contains("Are you there?"));
        sendAsOtherPhone("messageSubmit.php", sellerID, buyerID, "message=Are+you+there%3F&type=0");
        // The buyer's newest queued push is the one this message produced.
        List<Messages.Push> pushes = backend.messages().pushesFor(buyer);
        Phone.deliverPush(pushes.get(pushes.size() - 1).payload);
        // The same, still-open messages activity must show the message without being reopened.
        assertTrue(Flows.rows(rooms(messages)).contains("Are you there?"));
        Intent notice = null;
        // Only the last broadcast with the service's action is kept. If none was sent, notice
        // stays null and the check below fails.
        for (Intent sent : shadowOf(messages.getApplication()).getBroadcastIntents()) {
            notice = com.app.intelligent.snapsell.misc.GcmIntentService.BROADCAST.equals(sent.getAction()) ? sent : notice;
        }
        // The broadcast is limited to the app's own package.
        assertEquals(messages.getPackageName(), notice.getPackage());
    }
}
