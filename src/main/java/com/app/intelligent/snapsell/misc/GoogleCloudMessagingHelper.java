/*
 * Registers the device for Google Cloud Messaging and reports the registration ID to a server.
 * init checks Play Services on the activity, then keeps the application context, the messaging
 * client and any stored ID, and starts RegisterTask; that task registers with SENDER_ID, posts the
 * ID with the current user's id, and saves it with the app version code in shared preferences
 * named after the package. getRegistrationId treats a stored ID as absent when that version code
 * differs. The single instance holds this state for all callers, and getRegistrationIDForce
 * registers synchronously on the calling thread.
 */
package com.app.intelligent.snapsell.misc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class GoogleCloudMessagingHelper {
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Also the preference key under which the registration ID is saved.
     */
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * GCM sender ID: the project number from the API Console.
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    private static final String TAG = "GoogleCloudMessagingHelper";

    /**
     * Preference key for the version code saved next to the ID and compared by getRegistrationId.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Request code passed to the Play Services error dialog, so the activity's result callback can
     * tell this request apart.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /** singleton instance. */
    private static GoogleCloudMessagingHelper mInstance = null;

    private GoogleCloudMessaging mGCM;
    private String mRegistrationID;
    private Context mContext;

    /**
     * Lazily creates the instance on first call; later calls return the same object with whatever
     * state init left in it.
     */
    public static GoogleCloudMessagingHelper getInstance() {
        if (mInstance == null) {
            mInstance = new GoogleCloudMessagingHelper();
        }
        return mInstance;
    }

    /* Disable constructor, to prevent : GoogleCloudMessagingHelper helper = new GoogleCloudMessagingHelper(); */
    private GoogleCloudMessagingHelper() {

    }

    public boolean init(Activity context) {
        // True only when Play Services is usable; registration then runs in the background, so
        // true does not mean it has succeeded.
        boolean ret = false;
        if (checkPlayServices(context))
        {
            // The application's context, so the singleton keeps no activity alive.
            this.mContext = context.getApplicationContext();
            mGCM = GoogleCloudMessaging.getInstance(mContext);
            // The stored ID, or an empty string when none is stored or the app version changed;
            // RegisterTask overwrites the field when registration succeeds.
            mRegistrationID = getRegistrationId(mContext);
            // Runs on every successful init, whether or not a stored ID was found.
            new RegisterTask().execute();
            ret = true;
        }
        else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
        return ret;
    }

    private boolean checkPlayServices(Activity activity) {
        boolean ret = true;

        // Checked against the activity so a recoverable error can show its dialog there.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            ret = false;
            // Recoverable errors get the system dialog that lets the user resolve them; any other
            // failure is only logged.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
        }
        return ret;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        String registrationId = "";
        final SharedPreferences prefs = getGCMPreferences(context);
        registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            registrationId = "";
        }
        else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            // The stored version defaults to Integer.MIN_VALUE, so an ID saved without a version
            // code counts as stale for any real version code.
            int currentVersion = Utils.getAppVersionCode(context);
            if (registeredVersion != currentVersion) {
                Log.i(TAG, "App version changed.");
                registrationId = "";
            }
        }

        return registrationId;
    }

    private boolean sendRegistrationIdToBackend(String registrationID) {
        SnapSellUser user = SnapSellApplication.instance().getCurrentUser();

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("androidPushID", registrationID));
        // A signed-out user is sent as user id "0".
        list.add(new BasicNameValuePair("userID", user == null ? "0" : user.id ));
        // The device type is a fixed "1", and the registration ID is sent a second time as uuid.
        list.add(new BasicNameValuePair("deviceType", "1"));
        list.add(new BasicNameValuePair("uuid", registrationID));

        HttpPost httpMethod = new HttpPost();
        try {
            httpMethod.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String strService = String.format("%s%s", "https://www.shop.example/api/", "userRegisterAndroidPushID.php");
        String result = Utils.getStringResponseFromUrl(strService, httpMethod);
        Log.d(TAG, "" + result);
        // Success means only that a response string came back, whatever it contains.
        return result != null;
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // The current version code is saved with the ID so getRegistrationId can detect an app
        // update later.
        int appVersion = Utils.getAppVersionCode(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; here it runs on RegisterTask's background thread.
        editor.commit();
    }

    private SharedPreferences getGCMPreferences(Context context) {
        // The registration ID is kept in shared preferences named after the package.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    private class RegisterTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // The result is only a log line, which onPostExecute writes on the main thread.
            String msg = "";
            try {
                if (mGCM == null) {
                    mGCM = GoogleCloudMessaging.getInstance(mContext);
                }
                // register blocks on the network, which is why it runs in doInBackground; an
                // IOException here skips both the upload and the save.
                mRegistrationID = mGCM.register(SENDER_ID);
                msg = "Device registered, registration ID=" + mRegistrationID;

                // Send the registration ID to the server so it can push messages to this device.
                sendRegistrationIdToBackend(mRegistrationID);

                // Persist the regID - no need to register again.
                storeRegistrationId(mContext, mRegistrationID);

            } catch (IOException ex) {
                // mRegistrationID keeps its earlier value when registration fails.
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            Log.i(TAG, msg);
        }
    }

    /**
     * Blocks on the network, so call it from a background thread; it returns an empty string on
     * IOException and neither stores the ID, sends it to the server nor updates mRegistrationID.
     */
    public String getRegistrationIDForce() {
        String ret = null;
        if (mGCM == null) {
            // Falls back to the application instance as context when init has not set up the
            // client.
            mGCM = GoogleCloudMessaging.getInstance(SnapSellApplication.instance());
        }
        try {
            ret = mGCM == null ? "" :  mGCM.register(SENDER_ID);
        } catch (IOException e) {
            e.printStackTrace();
            ret = "";
        }

        return ret;
    }
}
