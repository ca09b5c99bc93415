/*
 * Shows a one-to-one chat with a single other user and sends text, photo and product messages to
 * them. The fragment arguments give the other user's id, their name and an optional product.
 * onCreateView builds the message list, wires the send, attachment and product controls, then
 * starts a fetch. Each new outgoing message takes the same path: getChatMessage builds it as
 * SENDING, DataSourceHelper stores it, the adapter redraws, and SubmitMessageTask posts it and
 * stores it again as DELIVERED or NOT_DELIVERED. Incoming messages come from FetchChatMessageTask,
 * which asks for everything after a per-conversation timestamp kept in shared preferences, stores
 * the results, saves the server's new timestamp and then reports the messages as read.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.ChatHelper;
import com.app.intelligent.snapsell.misc.DataSourceHelper;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ChatMessage;
import com.app.intelligent.snapsell.model.ChatMessagePeek;
import com.app.intelligent.snapsell.model.ChatMessageStatusType;
import com.app.intelligent.snapsell.model.ChatMessageType;
import com.app.intelligent.snapsell.model.ChatMessageUserType;
import com.app.intelligent.snapsell.model.ProductItem;
import com.app.intelligent.snapsell.model.PushMessage;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.provider.MessageProvider;
import com.app.intelligent.snapsell.view.ChatMessageAdapter;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatBoxFragment extends BaseFragment {

    /**
     * Argument keys read in onCreate. The username must be a non-null string, empty when unknown,
     * because it is compared with equals.
     */
    public static final String EXTRA_OPPONENT_USERNAME = "opponent_username";
    public static final String EXTRA_OPPONENT_ID = "opponent_user_id";
    public static final String EXTRA_ITEM = "item";

    /**
     * Prefix only. The opponent id is appended, so each conversation keeps its own timestamp
     * cursor.
     */
    private static final String PREF_KEY_LAST_TIMESTAMP = "pref_key_last_timestamp";

    /**
     * onActivityResult treats any request code other than REQ_CODE_TAKE_PHOTO as a gallery pick,
     * and then accepts only this code.
     */
    private static final int REQ_CODE_SELECT_IMAGE = 100;
    private static final int REQ_CODE_TAKE_PHOTO = 101;

    private MultiSwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private String mOpponentUserID;
    private String mOpponentUsername;

    private ProductItem mProductItem;

    private ChatMessageAdapter mChatAdapter;
    /**
     * Set just before the camera starts and read back when its result arrives. The camera writes
     * to this file, so the photo is found through this field and not through the returned intent.
     */
    private Uri mSelectedPhotoUri;

    /**
     * Non-null only while a fetch is running. initiateRefresh uses it to keep two fetches from
     * overlapping.
     */
    private FetchChatMessageTask mFetchChatMessageTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        mOpponentUserID = bundle.getString(EXTRA_OPPONENT_ID);
        mOpponentUsername = bundle.getString(EXTRA_OPPONENT_USERNAME);
        mProductItem = (ProductItem) bundle.getParcelable(EXTRA_ITEM);

        if(mOpponentUsername.equals("")) {  // fall back to the username cached with the message peeks
            HashMap<String, ChatMessagePeek> chatMessagePeeks = ChatHelper.getChatRoomList();
            // Without a cached peek for this opponent the name stays empty, and
            // FetchChatMessageTask later asks the server for it.
            if(chatMessagePeeks != null && chatMessagePeeks.containsKey(mOpponentUserID)) {
                mOpponentUsername = chatMessagePeeks.get(mOpponentUserID).username;
            }
        }

        // Removes every notification this app has posted, not only the ones from this
        // conversation.
        NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chatbox, container, false);

        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) v.findViewById(R.id.multi_swipe_refresh_layout);
        View emptyView = v.findViewById(android.R.id.empty);
        final ImageButton addAttachmentButton = (ImageButton) v.findViewById(R.id.attachment_button);
        final LinearLayout sendAsItemLayout = (LinearLayout) v.findViewById(R.id.llTapToSendProduct);
        ImageView itemImage = (ImageView) v.findViewById(R.id.ivItemImage);
        TextView itemTitle = (TextView) v.findViewById(R.id.tvItemTitle);
        Button submitButton = (Button) v.findViewById(R.id.send_button);
        final EditText messageText = (EditText) v.findViewById(R.id.message_text);

        mListView = (ListView) v.findViewById(android.R.id.list);
        mListView.setEmptyView(emptyView);
        // The adapter gets the list and the opponent id. Its contents come from DataSourceHelper,
        // so each store is followed by refreshAdapter.
        mChatAdapter = new ChatMessageAdapter(getActivity(), mListView, mOpponentUserID);
        mChatAdapter.setOnResendClickListener(new ChatMessageAdapter.OnResendClickListener() {
            @Override
            public void onResendClicked(ChatMessage chatMessage) {
                // Resubmits the same message object without storing it first. SubmitMessageTask
                // then sets its status and stores it again.
                new SubmitMessageTask(chatMessage).execute();
            }
        });
        mChatAdapter.setOnProductItemClickListener(new ChatMessageAdapter.OnProductClickListener() {
            @Override
            public void onProductItemClicked(ProductItem productItem) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("product_item", productItem);
                bundle.putInt("image_index", 0);
                // Opens the product detail screen starting at the first image.
                FragmentContainerActivity.launch(getActivity(), ProductDetailFragment.class, null, bundle);
            }

            @Override
            public void onVideoClicked(String url) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("videoUrl", url);
                FragmentContainerActivity.launch(getActivity(), VideoFragment.class, null, bundle);
            }
        });

        mListView.setAdapter(mChatAdapter);

        // The tap-to-send strip appears only when a product was passed in. It shows the product's
        // first photo, so photoURLArray needs at least one entry.
        if(mProductItem == null) {
            sendAsItemLayout.setVisibility(View.GONE);
        } else {
            Glide.with(getActivity()).load(mProductItem.photoURLArray.get(0)).dontAnimate().into(itemImage);
            itemTitle.setText(mProductItem.title);
            sendAsItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendProductAsMessage();
                    // Hidden after one tap, so the product can be sent only once while this view
                    // exists.
                    sendAsItemLayout.setVisibility(View.GONE);
                }
            });
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageText.getText().toString().trim();
                SnapSellUser currentUser = SnapSellApplication.instance().getCurrentUser();
                // The field is cleared before the check, so input that is empty after trimming is
                // simply discarded.
                messageText.setText(""); // clearing out
                if(!Utils.isStringEmpty(message) && currentUser != null) {
                    Date dateNow = new Date();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dateNow);
                    // Both dates of a text message are one minute ahead. A message typed at 10:00
                    // local time is stored with server dates for 10:01, while image and product
                    // messages keep the current time from getChatMessage.
                    calendar.add(Calendar.MINUTE, 1); //offset by a minute
                    Date oneMinuteLater = calendar.getTime();
                    ChatMessage chatMessage = getChatMessage(ChatMessageType.MESSAGE);
                    chatMessage.createdDate = Utils.convertLocalDateToServerDate(oneMinuteLater);
                    chatMessage.updatedTimestamp = Utils.convertLocalDateToServerDate(oneMinuteLater);
                    chatMessage.message = message;
                    // Stored and shown as SENDING before any network work. SubmitMessageTask
                    // updates the status afterwards.
                    DataSourceHelper.getInstance().addChatMessage(chatMessage);
                    mChatAdapter.refreshAdapter();
                    new SubmitMessageTask(chatMessage).execute();
                }
            }
        });

        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The order matters: index 0 opens the camera and index 1 the gallery, matching
                // the which checks below.
                String[] actionNames = new String[] {
                        getString(R.string.payment_take_photo), getString(R.string.payment_choose_existing_photo)};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(actionNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == 0) {
                            Intent intentCameraPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Temporary file for the camera to write into. Its URI is kept in
                            // mSelectedPhotoUri for onActivityResult.
                            File imageFile = Utils.createTemporaryFile("photo_", ".jpg");
                            mSelectedPhotoUri = Uri.fromFile(imageFile);
                            intentCameraPhoto.putExtra(MediaStore.EXTRA_OUTPUT, mSelectedPhotoUri);
                            startActivityForResult(intentCameraPhoto,REQ_CODE_TAKE_PHOTO);
                        } else if (which == 1) {
                            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                            startActivityForResult(i, REQ_CODE_SELECT_IMAGE);
                        }

                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        // Shows the stored messages at once, then fetches new ones. onResume also calls
        // initiateRefresh, but the running-task guard turns that second call into a no-op.
        mChatAdapter.refreshAdapter();
        initiateRefresh();
        setTitle(mOpponentUsername);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        String instruction = ("com.app.intelligent.snapsell.ordered.NoticeService.BROADCAST");
        IntentFilter intentFilter = new IntentFilter(instruction);
        // Ordered broadcast at priority 2. The receiver is live only between onResume and onPause,
        // so pushes arriving while paused are not caught here.
        intentFilter.setPriority(2);
        getActivity().registerReceiver(onNotice, intentFilter);
        initiateRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(onNotice);
    }

    private BroadcastReceiver onNotice = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras hold a JSON payload parsed into a PushMessage. A message from this
            // opponent triggers a refresh and is aborted, so lower-priority receivers never see
            // it. Pushes from other users pass on untouched.
            String payload = intent.getExtras().getString("payload");
            PushMessage pushMessage = PushMessage.parseJsonString(payload);
            if(pushMessage.fromID.equals(mOpponentUserID)) {
                initiateRefresh();
                abortBroadcast();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // Cancelled or failed results are ignored, and mSelectedPhotoUri is then left as it was.
        if (resultCode == android.app.Activity.RESULT_OK) {

            Uri selectedFileUri = null;
            if (requestCode == REQ_CODE_TAKE_PHOTO) {
                if (mSelectedPhotoUri != null) {
                    selectedFileUri = mSelectedPhotoUri;
                    // Cleared after use, so a later result cannot pick up the same photo again.
                    mSelectedPhotoUri = null;
                }
            } else {

                // When the picker returns clip data, its first item wins over getData.
                ClipData clipData = returnedIntent.getClipData();
                Uri selectedUri = returnedIntent.getData();
                if (clipData != null) {
                    selectedUri = clipData.getItemAt(0).getUri();
                }

                if (selectedUri != null) {
                    if (requestCode == REQ_CODE_SELECT_IMAGE) {
                        selectedFileUri = selectedUri;
                    }
                }
            }

            if (selectedFileUri != null) {
                ChatMessage chatMessage = getChatMessage(ChatMessageType.IMAGE);
                // Null only when no user is signed in, and then nothing is sent.
                if(chatMessage != null) {
                    // The attachment is kept as the local URI string of the picked or captured
                    // image.
                    chatMessage.attachmentURL = selectedFileUri.toString();
                    DataSourceHelper.getInstance().addChatMessage(chatMessage);
                    mChatAdapter.refreshAdapter();
                    new SubmitMessageTask(chatMessage).execute();
                }
            }
        }
    }

    /**
     * Needs mProductItem with at least one photoArray entry. It is reached only from the product
     * strip, which is wired only when a product exists.
     */
    private void sendProductAsMessage() {
        ChatMessage chatMessage = getChatMessage(ChatMessageType.PRODUCT);
        chatMessage.attachmentID = mProductItem.photoArray.get(0);
        chatMessage.productItem = mProductItem;
        chatMessage.message = mProductItem.title;
        DataSourceHelper.getInstance().addChatMessage(chatMessage);
        mChatAdapter.refreshAdapter();
        new SubmitMessageTask(chatMessage).execute();
    }

    /**
     * Builds an outgoing message from the current user to the opponent and returns null when no
     * user is signed in. The server id is left empty. messageID is made on the client by
     * getMessageId, so the message can be identified before the server answers.
     */
    private ChatMessage getChatMessage(ChatMessageType chatMessageType) {
        ChatMessage chatMessage;
        SnapSellUser currentUser = SnapSellApplication.instance().getCurrentUser();
        if (currentUser == null) {
            chatMessage = null;
        } else {
            String messageId = getMessageId(currentUser.id);
            chatMessage = new ChatMessage();
            chatMessage.id = "";
            chatMessage.messageID = messageId;
            // Server time, as the text messages and the server's own messages carry.
            chatMessage.createdDate = Utils.convertLocalDateToServerDate(new Date());
            chatMessage.updatedTimestamp = chatMessage.createdDate;
            chatMessage.toID = mOpponentUserID;
            chatMessage.fromID = currentUser.id;
            chatMessage.type = chatMessageType;
            chatMessage.message = "";
            chatMessage.attachmentID = "";
            // Stays SENDING until SubmitMessageTask sets DELIVERED or NOT_DELIVERED.
            chatMessage.status = ChatMessageStatusType.SENDING;
            chatMessage.userType = ChatMessageUserType.SEND;
            chatMessage.avatarURL = currentUser.avatarURL;
        }

        return chatMessage;
    }

    /**
     * Does nothing without a signed-in user.
     */
    private void initiateRefresh() {
        SnapSellUser currentUser = SnapSellApplication.instance().getCurrentUser();
        if (currentUser != null) {
            SharedPreferences prefs = getActivity()
                    .getSharedPreferences(getActivity().getPackageName(), android.content.Context.MODE_PRIVATE);
            // Each conversation keeps its own cursor. With none stored, the fetch starts at the
            // epoch default and so asks for the whole conversation.
            String lastTimeStamp = prefs.getString(PREF_KEY_LAST_TIMESTAMP + mOpponentUserID, "1970-01-01 00:00:00");
            // A refresh requested while a fetch is running is dropped, not queued. The running
            // fetch uses the timestamp it started with.
            if(mFetchChatMessageTask == null) {
                mFetchChatMessageTask = new FetchChatMessageTask(currentUser.id, mOpponentUserID, lastTimeStamp);
                mFetchChatMessageTask.execute();
            }
        }
    }

    /**
     * Fetches messages newer than the given timestamp. On the UI thread it stores them, saves the
     * server's new timestamp and starts SetMessageReadTask.
     */
    private class FetchChatMessageTask extends AsyncTask<Void, Void, List<ChatMessage>> {

        private String mFromUserID;
        private String mToUserID;
        private String mLastTimeStamp;

        public FetchChatMessageTask(String fromUserID, String toUserID, String lastTimeStamp) {
            mFromUserID = fromUserID;
            mToUserID = toUserID;
            mLastTimeStamp = lastTimeStamp;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<ChatMessage> doInBackground(Void... voids) {
            List<ChatMessage> chatMessages = null;
            //get name of opponent if its blank
            if(mOpponentUsername.equals("")) {
                HttpGet httpMethod = new HttpGet();

                String method = "messageUsernameAvatarRequest.php";
                String url = String.format("%s%s?userID=%s", "https://www.marketplace.example/snapSell/", method, mToUserID);
                String response = Utils.getStringResponseFromUrl(url, httpMethod);

                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String username = jsonObject.getString("username");
                        mOpponentUsername = username;
                        if(isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setTitle(mOpponentUsername);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            //End of name grabber

            HttpGet httpMethod = new HttpGet();

            String method = "messageChatListGet.php";
            // Spaces in the timestamp are escaped by hand, so "1970-01-01 00:00:00" is sent as
            // "1970-01-01%2000:00:00". The ids are inserted unescaped.
            String url = String.format("%s%s?fromID=%s&toID=%s&lastTimeStamp=%s",
                    "https://www.marketplace.example/snapSell/", method, mFromUserID, mToUserID, mLastTimeStamp.replace(" ", "%20"));

            String response = Utils.getStringResponseFromUrl(url, httpMethod);
            // A failed request or a JSON error both leave the result null. onPostExecute then only
            // clears the task field, and the stored cursor stays unchanged.
            if (response == null) {
                chatMessages = null;
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String timeStamp = jsonObject.getString("timestamp");

                    String msgresponse = jsonObject.getJSONArray("message").toString();
                    chatMessages = ChatMessage.parseJsonString(msgresponse, false);
                    // The cursor moves only after the message array has parsed.
                    mLastTimeStamp = timeStamp;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return chatMessages;
        }

        @Override
        protected void onPostExecute(List<ChatMessage> chatMessages) {
            if (chatMessages != null) {
                for (ChatMessage chatMessage : chatMessages) {
                    DataSourceHelper.getInstance().addChatMessage(chatMessage);
                }

                // Messages are stored even when the fragment is detached. The adapter refresh and
                // the cursor save happen only while it is attached.
                if(isAdded() && getActivity() != null) {
                    mChatAdapter.refreshAdapter();
                    SharedPreferences prefs = getActivity()
                            .getSharedPreferences(getActivity().getPackageName(), android.content.Context.MODE_PRIVATE);
                    prefs.edit().putString(PREF_KEY_LAST_TIMESTAMP + mOpponentUserID, mLastTimeStamp).apply();
                }
                // The ids are passed swapped, so the read report names the opponent as fromID and
                // the current user as userID. It uses the server's new timestamp as its bound.
                new SetMessageReadTask(mToUserID, mFromUserID, mLastTimeStamp).execute();
            }

            // Cleared on every outcome, so the next initiateRefresh can start a new fetch.
            mFetchChatMessageTask = null;
        }
    }

    /**
     * Posts a read marker for one conversation up to a timestamp. The result is computed but
     * onPostExecute ignores it.
     */
    private class SetMessageReadTask extends AsyncTask<Void, Void, Boolean> {

        private String mFromUserID;
        private String mToUserID;
        private String mLastTimeStamp;

        public SetMessageReadTask(String fromUserID, String toUserID, String lastTimeStamp) {
            mFromUserID = fromUserID;
            mToUserID = toUserID;
            mLastTimeStamp = lastTimeStamp;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean success = false;

            try {
                HttpPost httpMethod = new HttpPost();
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("fromID", mFromUserID));
                nameValuePairs.add(new BasicNameValuePair("userID", mToUserID));
                nameValuePairs.add(new BasicNameValuePair("lastTimeStamp", mLastTimeStamp));
                // Form-encoded as UTF-8. An encoding error skips the request and leaves success
                // false.
                httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                String method = "messageRegisterRead.php";
                String url = String.format("%s%s", "https://www.marketplace.example/snapSell/", method);
                String response = Utils.getStringResponseFromUrl(url, httpMethod);
                // Any non-null response counts as success, whatever its content.
                if(response != null) {
                    success = true;
                }

            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {

        }
    }

    /**
     * Sends one message through MessageProvider, then stores it again with its final status.
     */
    private class SubmitMessageTask extends AsyncTask<Void, Void, Boolean> {

        private ChatMessage mChatMessage;

        public SubmitMessageTask(ChatMessage chatMessage) {
            mChatMessage = chatMessage;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            MessageProvider provider = new MessageProvider();
            boolean success = provider.submitMessage(getActivity(), mChatMessage);

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // Storing the same message again records the new status. The adapter is refreshed
                // only while attached, because the task can finish after the view is gone.
                mChatMessage.status = ChatMessageStatusType.DELIVERED;
            } else {
                mChatMessage.status = ChatMessageStatusType.NOT_DELIVERED;
            }

            DataSourceHelper.getInstance().addChatMessage(mChatMessage);
            if(isAdded()) {
                mChatAdapter.refreshAdapter();
            }
        }
    }

    private String getMessageId(String fromUserID) {
        // The id is sender, opponent, epoch milliseconds and a six-character random suffix, for
        // example "42_77_1000_a1b2c3". The suffix keeps two messages made in the same millisecond
        // distinct.
        return String.format("%s_%s_%s_%s", fromUserID, mOpponentUserID, new Date().getTime(), Utils.getRandomAlphaNumeric(6));
    }

}
