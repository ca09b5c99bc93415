/*
 * Models a product question-and-answer thread as separate list entries. Each JSON object from the
 * server becomes a QUESTION item built from the buyer fields, followed by an ANSWER item built
 * from the seller fields. parseJSonString flattens these pairs into one list, so entries alternate
 * question, answer. A blank answer is replaced by a localized placeholder, and both items of its
 * pair are marked unanswered. Items travel between components as Parcelables.
 */
package com.app.intelligent.snapsell.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductFaqItem implements Parcelable {
    public enum Type {
        ANSWER, QUESTION,
    }

    /**
     * Tells whether this entry carries the buyer's question or the seller's answer; both entries
     * of a pair share id and productID.
     */
    public Type type;
    public String id;
    public Date date;
    public String productID;
    public String message;
    public String readStatus;
    public String username;
    public String avatarUrl;
    public String userID;
    public boolean isAnswered;

    /**
     * Null input gives an empty list. A pair is added only after parseJSONObject returns, so a
     * JSONException drops the failing pair and every later one, and the list always has an even
     * length.
     */
    public static List<ProductFaqItem> parseJSonString(String jsonString) {
        List<ProductFaqItem> items = new ArrayList<>();
        if (jsonString != null) {
            try {
                JSONArray response = new JSONArray(jsonString);
                int ei = response.length();
                for (int i = 0; i < ei; i++) {
                    JSONObject tmp = response.getJSONObject(i);
                    List<ProductFaqItem> faqPair = parseJSONObject(tmp);
                    items.addAll(faqPair);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    public static List<ProductFaqItem> parseJSONObject(JSONObject jsonObject) throws JSONException {
        List<ProductFaqItem> faqPair = new ArrayList<>(2);

        ProductFaqItem ques = new ProductFaqItem();
        ques.type = Type.QUESTION;
        ques.id = jsonObject.getString("id");
        // The question is dated by createdDate, while the answer below uses updatedDate.
        ques.date = Utils.parseTimeDateFromString(jsonObject.getString("createdDate"), true);
        ques.productID = jsonObject.getString("productID");
        ques.userID = jsonObject.getString("buyerID");
        ques.message = jsonObject.getString("question");
        ques.readStatus = jsonObject.getString("buyerReadStatus");
        ques.username = jsonObject.getString("buyerUsername");
        ques.avatarUrl = jsonObject.getString("buyerAvatarURL");

        ProductFaqItem ans = new ProductFaqItem();
        ans.type = Type.ANSWER;
        ans.id = jsonObject.getString("id");
        ans.date = Utils.parseTimeDateFromString(jsonObject.getString("updatedDate"), true);
        ans.productID = jsonObject.getString("productID");
        ans.userID = jsonObject.getString("sellerID");
        ans.message = jsonObject.getString("answer");
        ans.readStatus = jsonObject.getString("sellerReadStatus");
        ans.username = jsonObject.getString("sellerUsername");
        ans.avatarUrl = jsonObject.getString("sellerAvatarURL");

        // An answer that is empty after trimming, such as "  ", is replaced by the
        // faq_no_answer_yet text from the application instance. isAnswered is set on both items,
        // so either item of the pair can report the pair's state.
        if (ans.message.trim().equals("")) {
            ans.message = SnapSellApplication.instance().getString(R.string.faq_no_answer_yet);
            ques.isAnswered = false;
            ans.isAnswered = false;
        } else {
            ques.isAnswered = true;
            ans.isAnswered = true;
        }

        faqPair.add(ques);
        faqPair.add(ans);
        return faqPair;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor reads these fields in exactly this order. type and date go
        // through writeSerializable, and isAnswered is written as 1 or 0.
        out.writeSerializable(type);
        out.writeString(id);
        out.writeSerializable(date);
        out.writeString(productID);
        out.writeString(message);
        out.writeString(readStatus);
        out.writeString(username);
        out.writeString(avatarUrl);
        out.writeString(userID);
        out.writeInt(isAnswered ? 1 : 0);
    }

    public static final Parcelable.Creator<ProductFaqItem> CREATOR
            = new Parcelable.Creator<ProductFaqItem>() {
        public ProductFaqItem createFromParcel(Parcel in) {
            return new ProductFaqItem(in);
        }

        public ProductFaqItem[] newArray(int size) {
            return new ProductFaqItem[size];
        }
    };

    public ProductFaqItem() {
    }

    private ProductFaqItem(Parcel in) {
        type = (Type) in.readSerializable();
        id = in.readString();
        date = (Date) in.readSerializable();
        productID = in.readString();
        message = in.readString();
        readStatus = in.readString();
        username = in.readString();
        avatarUrl = in.readString();
        userID = in.readString();
        // Any non-zero int reads back as true.
        isAnswered = in.readInt() != 0;
    }
}
