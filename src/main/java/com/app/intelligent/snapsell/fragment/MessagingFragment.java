/*
 * Shows the signed-in user's chat rooms as a list with one row per opponent, newest first, and
 * keeps it in step with the chat room map stored through ChatHelper. Each refresh runs FetchTask
 * in the background. It first adds rooms for opponents found only in the local message store, then
 * copies the latest local text into rooms with no unread messages, then merges the server's room
 * list over the map and saves it. setChatMessagePeeks then rebuilds the adapter from that map.
 * Refreshes start on view creation, on resume, on pull-to-refresh and on a push broadcast of type
 * message.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.app.intelligent.snapsell.model.ChatMessageType;
import com.app.intelligent.snapsell.model.PushMessage;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;
import com.app.intelligent.snapsell.view.RoundedTextView;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingFragment extends BaseFragment {

    private MultiSwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The list's empty view; FetchTask detaches and hides it while a refresh runs, and reattaches
     * it when the refresh finishes.
     */
    private View mEmptyView;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // cancelAll clears every notification this app has posted, not just chat ones, as soon as
        // the messaging screen is created.
        NotificationManager manager =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_listview_empty, container, false);

        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) v.findViewById(R.id.multi_swipe_refresh_layout);
        mEmptyView = v.findViewById(android.R.id.empty);
        mListView = (ListView) v.findViewById(android.R.id.list);
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped room's opponentID and username become the arguments ChatBoxFragment
                // is launched with.
                ChatMessagePeek messagePeek = (ChatMessagePeek)parent.getAdapter().getItem(position);

                Bundle bundle = new Bundle();
                bundle.putString("opponent_user_id", messagePeek.opponentID);
                bundle.putString("opponent_username", messagePeek.username);
                FragmentContainerActivity.launch(getActivity(), ChatBoxFragment.class, null, bundle);

                // The unread count is reset in the stored map, which is then saved and redrawn, so
                // the badge is gone when the user comes back from the chat.
                HashMap<String, ChatMessagePeek> chatMessagePeeks = ChatHelper.getChatRoomList();
                chatMessagePeeks.get(messagePeek.opponentID).unreadMessageCount = 0;

                // Update local chat room db
                ChatHelper.setChatRoomList(chatMessagePeeks);

                // Update chat list UI
                setChatMessagePeeks(chatMessagePeeks);
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final ChatMessagePeek messagePeek = (ChatMessagePeek) parent.getAdapter().getItem(position);

                // There is a single action, so index 0 in the click handler below is the delete
                // choice.
                String[] actionNames = {
                    getString(R.string.message_option_delete_chat_room)
                };

                // Show action items dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.message_option);
                builder.setItems(actionNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            HashMap<String, ChatMessagePeek> chatMessagePeeks = ChatHelper.getChatRoomList();
                            // The local messages with this opponent are deleted as well. Otherwise
                            // FetchTask's first pass, which creates rooms for opponents that have
                            // local messages but no room, would bring the room back.
                            chatMessagePeeks.remove(messagePeek.opponentID);

                            // Update chat list UI
                            setChatMessagePeeks(chatMessagePeeks);

                            // Update local chat room db
                            ChatHelper.setChatRoomList(chatMessagePeeks);

                            DataSourceHelper.getInstance().deleteChatMessageWithOpponentUserID(messagePeek.opponentID);
                        }

                        dialog.dismiss();
                    }
                });
                builder.show();

                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });
        // Lets the pull gesture start from either the list or the empty view, whichever is
        // showing.
        mSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);

        // Display local chat list
        setChatMessagePeeks(ChatHelper.getChatRoomList());

        // Update chat list with api result
        initiateRefresh();

        // Set title
        setTitle(R.string.messaging_title);

        return v;
    }

    /**
     * Without a current user nothing is fetched, and the list keeps showing what is stored.
     */
    private void initiateRefresh() {
        SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
        if (user != null) {
            new FetchTask(user.id).execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Priority 2 on this ordered broadcast lets this receiver run ahead of lower-priority
        // receivers. It is registered only between onResume and onPause.
        IntentFilter intentFilter = new IntentFilter("com.app.intelligent.snapsell.ordered.NoticeService.BROADCAST");
        intentFilter.setPriority(2);
        getActivity().registerReceiver(onNotice, intentFilter);

        initiateRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters the receiver registered in onResume; the two calls must stay paired, or the
        // receiver leaks or the unregister fails.
        getActivity().unregisterReceiver(onNotice);
    }

    private BroadcastReceiver onNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The payload extra holds a push message as JSON. Only type message triggers a
            // refresh, and abortBroadcast then stops lower-priority receivers from getting this
            // broadcast while the screen is in front.
            String payload = intent.getExtras().getString("payload");
            PushMessage pushMessage = PushMessage.parseJsonString(payload);
            if (pushMessage.type.equals("message")) {
                initiateRefresh();

                abortBroadcast();
            }
        }
    };

    /**
     * Rebuilds the stored chat room map off the main thread and redraws the list afterwards. The
     * view fields are touched only in onPreExecute and onPostExecute, which run on the main
     * thread.
     */
    private class FetchTask extends AsyncTask<Void, Void, Void> {
        private String mUserID;

        public FetchTask(String userID) {
            mUserID = userID;
        }

        @Override
        protected void onPreExecute() {
            // Detaching and hiding the empty view keeps the empty message from showing under the
            // spinner while rows load.
            mListView.setEmptyView(null);
            mSwipeRefreshLayout.setRefreshing(true);
            mEmptyView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // First pass: for each opponent with a latest local message but no stored room, fetch
            // that opponent's username and avatar from the server and build a room from the local
            // message. A null response or JSON missing either field skips the opponent until the
            // next refresh, because getString throws JSONException and the catch below drops it.
            Map<String, ChatMessage> chatMessages = DataSourceHelper.getInstance().getLatestChatMessageItems();

            HashMap<String, ChatMessagePeek> chatMessagePeeks = ChatHelper.getChatRoomList();
            List<ChatMessagePeek> newChatMessagePeeks = new ArrayList<ChatMessagePeek>();
            for (Map.Entry<String, ChatMessage> entry : chatMessages.entrySet()) {
                if (chatMessagePeeks == null || !chatMessagePeeks.containsKey(entry.getKey())) {
                    String opponentID = entry.getKey();

                    // Get opponent details
                    HttpGet httpMethod = new HttpGet();
                    String url = String.format("%s%s?userID=%s", "https://www.shop-app.example/api/", "messageUsernameAvatarRequest.php", opponentID);
                    String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
                    if (responseBody != null) {
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            String avatarUrl = json.getString("avatarURL");
                            String userName = json.getString("username");

                            ChatMessage chatMessage = entry.getValue();

                            // New rooms start with no unread messages. The created date is
                            // converted to server form because getView converts createdDate from
                            // server to local form for display.
                            ChatMessagePeek mp = new ChatMessagePeek();
                            mp.opponentID = entry.getKey();
                            mp.unreadMessageCount = 0;
                            mp.username = userName;
                            mp.avatarURL = avatarUrl;
                            mp.id = "0";
                            mp.toID = chatMessage.toID;
                            mp.fromID = chatMessage.fromID;
                            mp.type = chatMessage.type;
                            mp.message = chatMessage.message;
                            mp.attachmentID = chatMessage.attachmentID;
                            mp.status = "";
                            mp.createdDate = Utils.convertLocalDateToServerDate(chatMessage.createdDate);
                            newChatMessagePeeks.add(mp);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Add chat room list
            ChatHelper.addChatRoomList(newChatMessagePeeks);

            // Second pass: every room with no unread messages gets its preview text replaced by
            // the latest local message for that opponent. Only the text changes; the type and date
            // stay as stored.
            chatMessagePeeks = ChatHelper.getChatRoomList();
            if (chatMessagePeeks != null) {
                for (Map.Entry<String, ChatMessagePeek> entry : chatMessagePeeks.entrySet()) {
                    ChatMessagePeek mp = entry.getValue();
                    if (mp.unreadMessageCount == 0) {
                        ChatMessage cm = chatMessages.get(entry.getKey());
                        if (cm != null) {
                            mp.message = cm.message;
                        }
                    }
                }

                // Save chat room list
                ChatHelper.setChatRoomList(chatMessagePeeks);
            }

            // Get chat room list from server
            HttpGet httpMethod = new HttpGet();
            String url = String.format("%s%s?userID=%s", "https://www.shop-app.example/api/", "messageUserListGet.php", mUserID);
            String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
            List<ChatMessagePeek> items = ChatMessagePeek.parseJsonString(responseBody, false);

            // Add chat room list
            if (items.size() != 0) {
                // Get current chat room list
                chatMessagePeeks = ChatHelper.getChatRoomList();
                if (chatMessagePeeks == null) {
                    chatMessagePeeks = new HashMap<String, ChatMessagePeek>();
                }
                for (ChatMessagePeek mp : items) {
                    chatMessagePeeks.put(mp.opponentID, mp);
                }

                ChatHelper.setChatRoomList(chatMessagePeeks);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // isAdded skips the UI update if the fragment was detached while the task ran, since
            // getActivity and the views are then unusable.
            if (isAdded()) {
                setChatMessagePeeks(ChatHelper.getChatRoomList());

                mListView.setEmptyView(mEmptyView);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * A null map leaves the current adapter in place. Otherwise rows are sorted with rhs compared
     * to lhs, which gives descending createdDate order, and a new adapter replaces the old one on
     * every call.
     */
    private void setChatMessagePeeks(HashMap<String, ChatMessagePeek> chatMessagePeeks) {
        if (chatMessagePeeks != null) {

            List<ChatMessagePeek> sortedChatMessagePeeks = new ArrayList<ChatMessagePeek>();
            for (Map.Entry<String, ChatMessagePeek> entry : chatMessagePeeks.entrySet()) {
                sortedChatMessagePeeks.add(entry.getValue());
            }
            Collections.sort(sortedChatMessagePeeks, new Comparator<ChatMessagePeek>() {
                @Override
                public int compare(ChatMessagePeek lhs, ChatMessagePeek rhs) {
                    return rhs.createdDate.compareTo(lhs.createdDate);
                }
            });

            MessagingAdapter adapter = new MessagingAdapter(sortedChatMessagePeeks);
            mListView.setAdapter(adapter);
        }
    }

    private class MessagingAdapter extends BaseAdapter {

        private List<ChatMessagePeek> mMessagePeeks;

        /**
         * A null list becomes an empty one, so getCount returns 0 instead of failing.
         */
        public MessagingAdapter(List<ChatMessagePeek> messagePeeks) {
            if (messagePeeks == null) {
                mMessagePeeks = new ArrayList<ChatMessagePeek>();
            }
            else {
                mMessagePeeks = messagePeeks;
            }
        }

        @Override
        public int getCount() {
            return mMessagePeeks.size();
        }

        @Override
        public Object getItem(int position) {
            return mMessagePeeks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; rows carry no stable id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only newly inflated rows get a ViewHolder; recycled rows reuse the one in their tag,
            // so the findViewById lookups run once per row view.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.messaging_peek_item_layout, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }

            ChatMessagePeek item = mMessagePeeks.get(position);

            ViewHolder vh = (ViewHolder) convertView.getTag();
            // Set chat username
            vh.primaryText.setText(item.username);
            // Set chat message
            if (item.type == ChatMessageType.MESSAGE) {
                vh.secondaryText.setText(item.message);
            }
            else if (item.type == ChatMessageType.IMAGE) {
                vh.secondaryText.setText(R.string.messaging_image);
            }
            else if (item.type == ChatMessageType.VIDEO) {
                vh.secondaryText.setText(R.string.messaging_video);
            }

            // Set chat date time
            vh.dateTimeText.setText(getFormattedDateTime(Utils.convertServerDateToLocalDate(item.createdDate)));

            // INVISIBLE rather than GONE keeps the badge's space, so rows with and without a count
            // line up.
            if (item.unreadMessageCount == 0) {
                vh.badgeText.setVisibility(View.INVISIBLE);
            }
            else {
                vh.badgeText.setText(""+item.unreadMessageCount);
                vh.badgeText.setVisibility(View.VISIBLE);
            }

            // Set avatar image
            Glide.with(getActivity()).load(item.avatarURL).dontAnimate().into(vh.profilePicture);

            return convertView;
        }

    }

    /**
     * Holds a row's child views so getView can bind data without searching the row view again.
     */
    private class ViewHolder {
        public final ImageView profilePicture;
        public final TextView primaryText;
        public final TextView secondaryText;
        public final TextView dateTimeText;
        public final RoundedTextView badgeText;

        public ViewHolder(View v) {
            profilePicture = (ImageView) v.findViewById(R.id.profile_picture);
            primaryText = (TextView) v.findViewById(R.id.primary_text);
            secondaryText = (TextView) v.findViewById(R.id.secondary_text);
            dateTimeText = (TextView)v.findViewById(R.id.date_time_text);
            badgeText = (RoundedTextView)v.findViewById(R.id.badge_text);
        }
    }

    /**
     * A date on the same calendar day as now is shown as hour and minute with AM/PM; any other day
     * is shown as day, short month name and two-digit year. Year and day-of-year are compared
     * together, so the same day number in another year does not count as today. Locale.ENGLISH
     * keeps month names and AM/PM in English on any device.
     */
    private String getFormattedDateTime(Date date) {
        Calendar today = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (today.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
            return new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(date);
        }
        else {
            return new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH).format(date);
        }
    }
}
