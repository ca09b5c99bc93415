/*
 * Holds one saved contact with a name, a contact string, a country and up to three address lines,
 * and converts it between JSON, Android Parcels and a display string. Server JSON arrays go
 * through parseJsonString, which hands each object to parseJSONObject, and toJson builds the
 * outgoing object. writeToParcel and the Parcel constructor must write and read the same fields in
 * the same order. getFullAddress and toJson read countryType's fields, so countryType has to be
 * set; the no-arg constructor sets it.
 */
package com.app.intelligent.snapsell.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactItem implements Parcelable {
    public String id;
    public String userID;
    public String name;
    public CountryType countryType;
    public String contact;
    public String address1;
    public String address2;
    public String address3;
    public String city;
    public String state;
    public String postcode;

    /**
     * Returns an empty list for null input. If an element is not an object or lacks a key, the
     * JSONException ends the loop, so the caller gets only the items before the bad one. For
     * example, a bad third element yields two items.
     */
    public static List<ContactItem> parseJsonString(String jsonString){
        List<ContactItem> items = new ArrayList<>();
        if(jsonString != null){
            try {
                JSONArray response = new JSONArray(jsonString);
                int ei = response.length();
                for(int i=0; i < ei; i++){
                    JSONObject tmp = response.getJSONObject(i);
                    ContactItem item = parseJSONObject(tmp);
                    items.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Every key is read with getString, so a missing key throws JSONException to the caller
     * instead of leaving the field null.
     */
    public static ContactItem parseJSONObject(JSONObject jsonObject) throws JSONException {
        ContactItem item = new ContactItem();
        item.id = jsonObject.getString("id");
        item.userID = jsonObject.getString("userID");
        // The country comes only from countryCode, matched by suffix, so "+60" or "60" both give
        // MALAYSIA and an unmatched code gives NOT_SET; a "country" name key is not read.
        item.countryType = CountryType.newInstanceCode(jsonObject.getString("countryCode"));
        item.contact = jsonObject.getString("contact");
        item.name = jsonObject.getString("name");
        item.address1 = jsonObject.getString("address1");
        item.address2 = jsonObject.getString("address2");
        item.address3 = jsonObject.getString("address3");
        item.city = jsonObject.getString("city");
        item.state = jsonObject.getString("state");
        item.postcode = jsonObject.getString("postcode");
        return item;
    }

    /**
     * Empty parts are skipped along with their separator, and the country name is always last,
     * even when it is empty. Example: address1 "A1", address2 and address3 empty, city "C", state
     * "S", postcode "P" and MALAYSIA give "A1\nC, S\nP Malaysia". All six string fields must be
     * non-null, since isEmpty is called on each.
     */
    public String getFullAddress(){
        List<String> addressPartition = new LinkedList<>();
        if(!address1.isEmpty()){
            addressPartition.add(address1 + "\n");
        }

        if(!address2.isEmpty()){
            addressPartition.add(address2 + "\n");
        }

        if(!address3.isEmpty()){
            addressPartition.add(address3 + "\n");
        }

        if(!city.isEmpty()){
            addressPartition.add(city + ", ");
        }

        if(!state.isEmpty()){
            addressPartition.add(state + "\n");
        }

        if(!postcode.isEmpty()){
            addressPartition.add(postcode + " ");
        }

        addressPartition.add(countryType.countryName);
        return TextUtils.join("", addressPartition);
    }

    /**
     * Copies every field by reference; Strings and enum constants are immutable, so sharing them
     * between the two items is harmless.
     */
    public void copy(ContactItem item){
        this.id = item.id;
        this.userID = item.userID;
        this.contact = item.contact;
        this.countryType = item.countryType;
        this.name = item.name;
        this.address1 = item.address1;
        this.address2 = item.address2;
        this.address3 = item.address3;
        this.city = item.city;
        this.state = item.state;
        this.postcode = item.postcode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes id, userID, countryType, contact, name, then the address fields; the Parcel
        // constructor reads in exactly this order, so both must change together. The enum goes
        // through writeSerializable and is restored with a cast.
        out.writeString(id);
        out.writeString(userID);
        out.writeSerializable(countryType);
        out.writeString(contact);
        out.writeString(name);
        out.writeString(address1);
        out.writeString(address2);
        out.writeString(address3);
        out.writeString(city);
        out.writeString(state);
        out.writeString(postcode);
    }

    public static final Parcelable.Creator<ContactItem> CREATOR
            = new Parcelable.Creator<ContactItem>() {
        public ContactItem createFromParcel(Parcel in) {
            return new ContactItem(in);
        }

        public ContactItem[] newArray(int size) {
            return new ContactItem[size];
        }
    };

    private ContactItem(Parcel in) {
        id = in.readString();
        userID = in.readString();
        countryType = (CountryType) in.readSerializable();
        contact = in.readString();
        name = in.readString();
        address1 = in.readString();
        address2 = in.readString();
        address3 = in.readString();
        city = in.readString();
        state = in.readString();
        postcode = in.readString();
    }

    /**
     * Starts countryType at NOT_SET so getFullAddress and toJson can read its fields on an item
     * that is filled in field by field.
     */
    public ContactItem() {
        countryType = CountryType.NOT_SET;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("userID", userID);
            // Both the name and the caller code are written, but parseJSONObject reads back only
            // countryCode; its suffix match accepts this "+60"-style value.
            jsonObject.put("country", countryType.countryName);
            jsonObject.put("countryCode", countryType.countryCallerCode);
            jsonObject.put("contact", contact);
            jsonObject.put("name", name);
            jsonObject.put("address1", address1);
            jsonObject.put("address2", address2);
            jsonObject.put("address3", address3);
            jsonObject.put("city", city);
            jsonObject.put("state", state);
            jsonObject.put("postcode", postcode);
        } catch (JSONException e) {
            e.printStackTrace();
            // On failure null is returned rather than a partly filled object, so callers must
            // check for null.
            jsonObject = null;
        }
        return jsonObject;
    }
}
