/*
 * Lets a buyer attach a photo of a payment receipt, taken with the camera or picked from the
 * gallery, and register it against an order payment. The scan button offers the two sources and
 * starts the matching activity for a result. onActivityResult shows a thumbnail and records the
 * photo in mSelectedPhotoUri only when its bitmap loads. Submit needs that uri and a signed-in
 * user, then runs SubmitReceiptTask, which uploads the image as base64 and registers the returned
 * upload id with the order. On success the activity ends with RESULT_OK.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.SnapSellUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionBuyPaymentScanReceiptFragment extends BaseFragment
{
    /**
     * Argument key for the order payment id read in onCreate.
     */
    public static final String EXTRA_ORDER_PAYMENT_ID = "extra_order_payment_id";
    /**
     * Request codes that let onActivityResult tell a gallery pick from a camera capture.
     */
    private static final int REQ_CODE_SELECT_IMAGE = 100;
    private static final int REQ_CODE_TAKE_PHOTO = 101;

    private String mOrderPaymentID;
    /**
     * Photo that submit will upload; it is set only after a returned photo has been decoded and
     * shown.
     */
    private Uri mSelectedPhotoUri;
    /**
     * File uri handed to the camera as its output target; it becomes the selected photo only if
     * the capture returns RESULT_OK and its bitmap loads.
     */
    private Uri mCameraPhotoUri;
    private ImageView mReceiptScanImage;
    private TextView mPaymentScanMessage;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        mOrderPaymentID = bundle.getString(EXTRA_ORDER_PAYMENT_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setTitle(R.string.payment_scan_receipt_title);

        View v = inflater.inflate(R.layout.fragment_buy_payment_scan_receipt, container, false);

        mReceiptScanImage = (ImageView)v.findViewById(R.id.receipt_image);
        mPaymentScanMessage = (TextView)v.findViewById(R.id.scan_message_text);
        Button submitButton = (Button)v.findViewById(R.id.submit_button);
        Button scanButton = (Button)v.findViewById(R.id.scan_button);

        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without an attached photo a toast asks for one; with a photo but no signed-in
                // user the click does nothing.
                if (mSelectedPhotoUri != null)
                {
                    SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
                    if (user != null)
                    {
                        new SubmitReceiptTask(user.id, mOrderPaymentID, mSelectedPhotoUri).execute();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.payment_scan_receipt_not_attached, Toast.LENGTH_SHORT).show();
                }
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                // The order of these labels fixes the which index in the click handler: 0 takes a
                // photo, 1 picks an existing one.
                final String [] actionNames = {
                        getString(R.string.payment_take_photo),
                        getString(R.string.payment_choose_existing_photo)
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(actionNames, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == 0)
                        {
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Because EXTRA_OUTPUT names this file, the camera writes the full
                            // image to this temporary JPEG rather than returning it in the Intent.
                            File tempFile = Utils.createTemporaryFile("photo_", ".jpg");
                            // The attached photo changes only when the camera returns one.
                            mCameraPhotoUri = Uri.fromFile(tempFile);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoUri);
                            startActivityForResult(cameraIntent, REQ_CODE_TAKE_PHOTO);
                        }
                        else if (which == 1)
                        {
                            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // Requests a single image, so at most one item is expected back.
                            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                            startActivityForResult(i, REQ_CODE_SELECT_IMAGE);
                        }

                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // Cancelled or failed requests leave the current photo and thumbnail unchanged.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == REQ_CODE_TAKE_PHOTO)
            {
                if (mCameraPhotoUri != null)
                {
                    try
                    {
                        Bitmap oriBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), mCameraPhotoUri);
                        // extractThumbnail scales and center-crops the photo to the image view's
                        // current size, so the preview holds no more pixels than the view shows.
                        Bitmap b = ThumbnailUtils.extractThumbnail(oriBitmap, mReceiptScanImage.getWidth(), mReceiptScanImage.getHeight());
                        mReceiptScanImage.setImageBitmap(b);
                        mPaymentScanMessage.setVisibility(View.GONE);
                        mSelectedPhotoUri = mCameraPhotoUri;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else if (requestCode == REQ_CODE_SELECT_IMAGE)
            {
                // A picker may return the image in ClipData, in getData, or both; when ClipData is
                // present, its first item wins.
                ClipData selectedUris = returnedIntent.getClipData();
                Uri selectedUri = returnedIntent.getData();

                if (selectedUris != null)
                {
                    selectedUri = selectedUris.getItemAt(0).getUri();
                }

                if (selectedUri != null)
                {
                    try
                    {
                        Bitmap oriBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedUri);
                        Bitmap b = ThumbnailUtils.extractThumbnail(oriBitmap, mReceiptScanImage.getWidth(), mReceiptScanImage.getHeight());
                        mReceiptScanImage.setImageBitmap(b);
                        mPaymentScanMessage.setVisibility(View.GONE);
                        // Only a photo that could be read is attached.
                        mSelectedPhotoUri = selectedUri;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs two requests in sequence: it uploads the receipt image, then registers the payment with
     * the upload id from the first reply. Its fields are copied when the task is built, so a later
     * photo change does not affect a running submit.
     */
    private class SubmitReceiptTask extends AsyncTask<Void, Void, Boolean>
    {
        private String mUserID;
        private String mOrderPaymentID;
        private Uri mSelectedPhotoUri;

        private ProgressDialog mDialog;

        public SubmitReceiptTask(String userID, String orderPaymentID, Uri selectedPhotoUri)
        {
            mUserID = userID;
            mOrderPaymentID = orderPaymentID;
            mSelectedPhotoUri = selectedPhotoUri;
        }

        @Override
        protected void onPreExecute()
        {
            // A progress dialog that cannot be cancelled keeps the submit button from being
            // pressed again while both requests run.
            mDialog = new ProgressDialog(getActivity());
            mDialog.setMessage(getString(R.string.payment_submitting));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        protected Boolean doInBackground(Void... params)
        {
            try
            {
                // A 14-digit local timestamp to the second, used to keep this user's uploaded
                // filenames distinct.
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String dateString = dateFormat.format(new Date());

                // The application's resolver: the fragment may leave its activity meanwhile.
                Bitmap oriBitmap = MediaStore.Images.Media.getBitmap(SnapSellApplication.instance().getContentResolver(), mSelectedPhotoUri);
                // The upload is center-cropped to 640 by 640 pixels, whatever the size or aspect
                // of the source.
                Bitmap bm = ThumbnailUtils.extractThumbnail(oriBitmap, 640, 640);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // JPEG at quality 100 keeps the detail; the bytes are then base64-encoded so they
                // can travel inside a form field.
                bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] bytes = bos.toByteArray();
                String encodedData = Base64.encodeToString(bytes, Base64.DEFAULT);
                // The filename is "<userID>_<timestamp>.jpg", so user id 42 gives "42_" followed
                // by the 14 digits; it is sent as recallid and also seeds the transaction number.
                String filename = String.format("%s_%s.jpg", mUserID, dateString);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // The image is sent as a data URI string in filefield, with mode and type set to
                // base64 and image.
                nameValuePairs.add(new BasicNameValuePair("filefield", String.format("data:image/jpg;base64,%s", encodedData)));
                nameValuePairs.add(new BasicNameValuePair("recallid", filename));
                nameValuePairs.add(new BasicNameValuePair("mode", "base64"));
                nameValuePairs.add(new BasicNameValuePair("type", "image"));

                HttpPost httpMethod = new HttpPost();
                httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                String url = String.format("%s%s", "https://www.marketplace.example/api/", "imageupload.php");
                String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
                if (responseBody != null)
                {
                    try
                    {
                        // The transaction number is the first nine characters of the hash string
                        // for the filename, so it follows from the user id and the second of
                        // submission.
                        String transactionNumber = Utils.sha1Hash(filename).substring(0, 9);
                        JSONObject json = new JSONObject(responseBody);
                        // A reply without apiUploadsID, or one that is not JSON, throws
                        // JSONException, and the registration request is not sent.
                        String fileUploadID = json.getString("apiUploadsID");

                        List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>();
                        nameValuePairs1.add(new BasicNameValuePair("transactionNumber", transactionNumber));
                        nameValuePairs1.add(new BasicNameValuePair("orderPaymentID", mOrderPaymentID));
                        nameValuePairs1.add(new BasicNameValuePair("receiptImageID", fileUploadID));

                        HttpPost httpMethod1 = new HttpPost();
                        httpMethod1.setEntity(new UrlEncodedFormEntity(nameValuePairs1, "UTF-8"));

                        url = String.format("%s%s", "https://www.marketplace.example/api/", "paymentPaidRegister.php");
                        responseBody = Utils.getStringResponseFromUrl(url, httpMethod1);
                        // Any non-null reply from the register call counts as success; its content
                        // is not read.
                        if (responseBody != null)
                        {
                            return true;
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            catch (UnsupportedEncodingException e)
            {
                // Encoding errors, a missing file and other read errors from getBitmap or the form
                // entity all fall through to false.
                e.printStackTrace();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean status)
        {
            // The dialog went with an activity that is gone.
            if (isAdded())
            {
                if (mDialog.isShowing())
                {
                    mDialog.dismiss();
                }
                if (status)
                {
                    // RESULT_OK lets the caller know the receipt was registered; the screen then
                    // closes.
                    Intent data = new Intent();
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.payment_submit_failed, Toast.LENGTH_SHORT).show();

                    // After a failure the screen stays open, so the user can retry with the same
                    // attached photo.
                    Intent data = new Intent();
                    getActivity().setResult(Activity.RESULT_CANCELED, data);
                }
            }
        }
    }
}
