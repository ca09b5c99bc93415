package com.app.intelligent.snapsell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTabHost;

import java.util.Map;
import java.util.WeakHashMap;

import standin.Backend;

/**
 * The host's part of a phone, for the start and the tests: the backend stand-in, Google Play
 * services installed, the app's background tasks run to the end, activities started as the app
 * asks, and the screen read back as text.
 */
public final class Phone {

    private Phone() {
    }

    /**
     * Starts the backend stand-in (once per JVM), installs Play services, runs tasks in turn, and
     * leaves no one signed in.
     */
    public static Backend boot() throws Exception {
        Backend backend = Backend.start();
        // Every test starts with no one signed in.
        SnapSellApplication.instance().setCurrentUser(null);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        // Background work runs where it is started, so each step is finished when settle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return backend;
    }

    /** Runs everything the main looper has queued, including what that work queues. */
    public static void settle() {
        // At most 20 rounds, so work that keeps rescheduling itself cannot hang a test. After that
        // the method returns with tasks still queued.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A zero next-task time means nothing is queued ahead, including delayed work.
            if (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
                break;
            }
            // Advances the looper's clock through delayed tasks, which idle() leaves waiting.
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        }
    }

    /** Gives work on other threads (image loading) time to finish, settling in between. */
    public static void settleFor(long millis) throws InterruptedException {
        // Waits in 100 ms steps, rounded up: 250 ms gives three steps (300 ms), and 0 gives none.
        for (long waited = 0; waited < millis; waited += 100) {
            Thread.sleep(100);
            settle();
        }
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so it is live on screen.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Who started each activity for a result, and with which request code. */
    private static final Map<Activity, Object[]> CALLERS = new WeakHashMap<>();

    /** Starts the next activity that from asked for, as the phone would, or returns null. */
    public static Activity startNext(Activity from) throws ClassNotFoundException {
        // Peeked, not taken, so a for-result entry is consumed below only when it belongs to this
        // same intent.
        ShadowActivity.IntentForResult forResult = shadowOf(from).peekNextStartedActivityForResult();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Activity child = launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        // Intent has no value equality, so the two are compared by their URI forms.
        if (forResult != null && forResult.intent.toUri(0).equals(intent.toUri(0))) {
            shadowOf(from).getNextStartedActivityForResult();
            CALLERS.put(child, new Object[]{from, forResult.requestCode});
        }
        return child;
    }

    /** Hands a finished activity's result back to the activity that started it for one. */
    public static void returnResult(Activity child) {
        // The child must have come from startNext with a for-result intent; otherwise there is no
        // caller entry.
        Object[] caller = CALLERS.get(child);
        shadowOf((Activity) caller[0]).callOnActivityResult((Integer) caller[1],
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /** The activity a tab embeds on a phone: the intent MainActivity put in the tab's spec. */
    public static Activity openTab(Activity main, int index) {
        TabHost tabHost = (TabHost) main.findViewById(R.id.tabHost);
        ShadowTabHost shadowTabHost = Shadow.extract(tabHost);
        // Tags count from "tab1", so index is zero-based: index 3 reads "tab4".
        TabHost.TabSpec spec = shadowTabHost.getSpecByTag("tab" + (index + 1));
        Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
        return launch(FragmentContainerActivity.class, intent);
    }

    /**
     * The browser's part for a page the app shows in a WebView: submits the page's one form (its
     * action and hidden fields) and hands the address the server redirects to back to the page's
     * WebViewClient, as the web engine would.
     */
    public static void submitForm(android.webkit.WebView webView) throws Exception {
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        java.util.regex.Matcher action = java.util.regex.Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        // Attributes must be double-quoted, with name before value.
        java.util.regex.Matcher fields = java.util.regex.Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
        StringBuilder form = new StringBuilder();
        while (fields.find()) {
            // Values are URL-encoded and names are not.
            form.append(form.length() == 0 ? "" : "&").append(fields.group(1)).append('=').append(java.net.URLEncoder.encode(fields.group(2), "UTF-8"));
        }
        // Takes the first action on the page. A page without one makes group() throw.
        action.find();
        java.net.HttpURLConnection connection = post(action.group(1), form.toString());
        // post() does not follow redirects, so the Location header is still here to hand over.
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
        settle();
    }

    /**
     * Google's push service's part: hands the payload to the app as a push to its install
     * (GcmBroadcastReceiver), then runs the service that receiver started, as the phone would.
     */
    public static void deliverPush(String payload) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The explicit package keeps the push to this app alone.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message_type", "gcm").putExtra("payload", payload);
        app.sendBroadcast(push);
        settle();
        // The receiver only starts the service, so the service is taken and run here,
        // synchronously, through handleIntent().
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(com.app.intelligent.snapsell.misc.GcmIntentService.class, service).create().handleIntent();
        settle();
    }

    /** The user's pull on the refresh layout: the layout spins and calls its listener, as its gesture does. */
    public static void pullToRefresh(View layout) throws Exception {
        // Reads the layout's private listener field, so this breaks if the support library renames
        // it. Spinning is set before the listener runs, as the gesture does.
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout) layout).setRefreshing(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        settle();
    }

    /** Another user's phone: posts the form to the backend as that user's app would. */
    public static void postAsOtherPhone(String endpoint, String form) throws Exception {
        java.net.HttpURLConnection connection = post("https://www.marketplace.example/snapSell/" + endpoint, form);
        // Reading the response code sends the request. Any answer but 200 fails, naming the
        // endpoint.
        if (connection.getResponseCode() != 200) {
            throw new AssertionError(endpoint + " answered " + connection.getResponseCode());
        }
        connection.disconnect();
    }

    /** Posts the form to the address, without following a redirect. */
    private static java.net.HttpURLConnection post(String url, String form) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // Redirects stay off so submitForm can pass the Location header to the WebViewClient
        // itself.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Only the body is written here. The request completes when the caller reads the response.
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        return connection;
    }

    /** Every shown text, button and field of the activity's window, one per line with its id. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        read(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** Every shown text under the view, as screen() writes it. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        read(view, out);
        return out.toString();
    }

    private static void read(View view, StringBuilder out) {
        // Hidden and gone views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view instanceof EditText ? "field" : view instanceof Button ? "button" : "text";
            // An empty field shows its hint in parentheses, and an empty plain text writes no
            // line.
            String shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText().toString()
                    : "(" + text.getHint() + ")";
            if (shown.length() > 0) {
                String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
                // Newlines are flattened so each view takes one line, which room() relies on when
                // it matches up to "\n".
                out.append(kind).append(' ').append(id).append(": ").append(shown.replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                read(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
