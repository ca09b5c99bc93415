/*
 * Collects a bank choice, account number, account name, transaction password and two groups of
 * image attachments (bank statements and NRIC documents), then submits them to the server. Each
 * attachment group lives in its own AttachmentAdapter and grid, whose trailing add cell opens a
 * camera-or-album chooser. The request codes route each result back to the matching adapter. The
 * submit button runs verifyFields and then SubmitTask, which uploads every image, collects the
 * returned upload IDs and posts the form with them. On success the hosting activity finishes with
 * RESULT_OK.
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
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.BankType;
import com.app.intelligent.snapsell.model.SnapSellUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bank Account Registration
 *
 */
public class BankAccountRegisterFragment extends BaseFragment {
    /**
     * Each attachment grid has its own camera and album request code, 100s for bank statements and
     * 200s for NRIC, so onActivityResult can tell which adapter receives the image.
     */
    private static final int REQ_CODE_BS_SELECT_IMAGE = 100;
    private static final int REQ_CODE_BS_TAKE_PHOTO   = 101;
    private static final int REQ_CODE_IC_SELECT_IMAGE = 200;
    private static final int REQ_CODE_IC_TAKE_PHOTO   = 201;

    /**
     * Stays null until a bank is picked in the dialog, and verifyFields refuses to submit while it
     * is null.
     */
    private BankType     mBankType;
    private TextView     mAccountNumberText;
    private TextView     mAccountNameText;
    private TextView     mTransactionPasswordText;
    private AttachmentAdapter mBSAdapter;
    private AttachmentAdapter mICAdapter;
    /**
     * File URI handed to the camera as its output target. Both grids share this field, and the
     * request code of the result decides which adapter receives it.
     */
    private Uri mSelectedPhotoUri;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera's target outlives a process killed while the camera is in front.
        outState.putParcelable("selected_photo_uri", mSelectedPhotoUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(R.string.bank_account_register_title);
        // Restores the pending camera target so a photo taken before a process restart still
        // reaches its adapter.
        if (savedInstanceState != null) {
            mSelectedPhotoUri = savedInstanceState.getParcelable("selected_photo_uri");
        }

        View v = inflater.inflate(R.layout.fragment_bank_register, container, false);

        mAccountNameText = (TextView) v.findViewById(R.id.account_name_text);
        mAccountNumberText = (TextView) v.findViewById(R.id.account_number_text);
        mTransactionPasswordText = (TextView) v.findViewById(R.id.transaction_password_text);

        final View bankTypeItem = v.findViewById(R.id.bank_type_item);
        final TextView bankText = (TextView) v.findViewById(R.id.bank_text);
        final GridView bankStatementGridView = (GridView) v.findViewById(R.id.bank_statement_gridview);
        final GridView nricGridView = (GridView) v.findViewById(R.id.nric_gridview);
        Button submitButton = (Button) v.findViewById(R.id.submit_button);

        // Initialize attachment adapters
        mBSAdapter = new AttachmentAdapter(REQ_CODE_BS_TAKE_PHOTO, REQ_CODE_BS_SELECT_IMAGE);
        // Each adapter carries its own request codes, so its add button launches pickers whose
        // results come back to that same adapter.
        mICAdapter = new AttachmentAdapter(REQ_CODE_IC_TAKE_PHOTO, REQ_CODE_IC_SELECT_IMAGE);
        bankStatementGridView.setAdapter(mBSAdapter);
        nricGridView.setAdapter(mICAdapter);

        bankTypeItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Names are built in enum order, so the dialog index maps straight back through
                // BankType.values()[which], e.g. index 2 is the third constant.
                List<BankType> bankTypes = new ArrayList<BankType>(Arrays.asList(BankType.values()));
                String[] bankNames = new String[bankTypes.size()];
                for(int x = 0, size = bankTypes.size(); x < size; x++) {
                    bankNames[x] = getString(bankTypes.get(x).stringID);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.bank_account_bank);
                builder.setItems(bankNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mBankType = BankType.values()[which];
                        bankText.setText(mBankType.stringID);
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null message means every check passed.
                String message = verifyFields();

                if(message != null) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                } else {
                    SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
                    // The text fields are read once, at click time. The attachment arguments are
                    // the adapters' own backing lists rather than copies.
                    SubmitTask task = new SubmitTask(user.id, mAccountNameText.getText().toString(),
                            mAccountNumberText.getText().toString(), mTransactionPasswordText.getText().toString(),
                            getString(mBankType.stringID), mBSAdapter.getAttachmentUris(), mICAdapter.getAttachmentUris());
                    task.execute();
                }
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // Cancelled results are ignored, so a camera target set before a cancelled capture stays
        // in mSelectedPhotoUri until the next camera launch replaces it.
        if(resultCode == Activity.RESULT_OK) {
            // The camera writes into the file named by mSelectedPhotoUri, so the returned intent
            // is not read. The field is cleared so a later result cannot add the same photo again.
            if(requestCode == REQ_CODE_BS_TAKE_PHOTO) {
                if(mSelectedPhotoUri != null) {
                    mBSAdapter.addImageUri(mSelectedPhotoUri);
                    mSelectedPhotoUri = null;
                }
            } else if(requestCode == REQ_CODE_IC_TAKE_PHOTO) {
                if(mSelectedPhotoUri != null) {
                    mICAdapter.addImageUri(mSelectedPhotoUri);
                    mSelectedPhotoUri = null;
                }
            } else {
                // A picker may answer with ClipData instead of getData. In that case the first
                // clip item replaces the data URI, so each pick adds exactly one image.
                ClipData selectedUris = returnedIntent.getClipData();
                Uri selectedUri = returnedIntent.getData();

                if(selectedUris != null) {
                    selectedUri = selectedUris.getItemAt(0).getUri();
                }
                if(selectedUri != null) {
                    if(requestCode == REQ_CODE_BS_SELECT_IMAGE) {
                        mBSAdapter.addImageUri(selectedUri);
                    } else if(requestCode == REQ_CODE_IC_SELECT_IMAGE) {
                        mICAdapter.addImageUri(selectedUri);
                    }
                }
            }
        }
    }

    /**
     * Verify if all fields are entered
     *
     * @return the error message to be displayed
     */
    private String verifyFields() {
        // Checks run in form order and only the first failure is reported; e.g. with a bank chosen
        // but both number and name empty, only the number message is shown.
        String message = null;

        if(mBankType == null) {
            message = getString(R.string.bank_account_verify_bank);
        } else if(Utils.isStringEmpty(mAccountNumberText.getText().toString())) {
            message = getString(R.string.bank_account_verify_number);
        } else if(Utils.isStringEmpty(mAccountNameText.getText().toString())) {
            message = getString(R.string.bank_account_verify_name);
        } else if(Utils.isStringEmpty(mTransactionPasswordText.getText().toString())) {
            message = getString(R.string.bank_account_verify_password);
        } else if(mBSAdapter.getAttachmentUris().size() == 0) {
            message = getString(R.string.bank_account_verify_statement_attachment);
        } else if(mICAdapter.getAttachmentUris().size() == 0) {
            message = getString(R.string.bank_account_verify_nric_attachment);
        }

        return message;
    }

    /**
     * Return an onClickListener that would be fired when the add attachment button is clicked
     * The user would be able to take a new photo or pick an existing one
     *
     * @param reqCodeCamera the request code to be used when 'Take photo' is selected
     * @param reqCodeAlbum the request code to be used when 'Select from album' is selected
     * @return the onClickListener
     */
    private OnClickListener getOnAddAttachmentClickedListener(final int reqCodeCamera,
                                                              final int reqCodeAlbum) {
        // The listener captures the two request codes, so the same chooser code serves both grids.
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] actionNames = new String[] {
                        getString(R.string.payment_take_photo),
                        getString(R.string.payment_choose_existing_photo)
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(actionNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 and 1 follow the order of actionNames: take a photo, then choose
                        // an existing one.
                        if(which == 0) {
                            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                            // The temporary file is created first so the camera has a place to
                            // write the full-size image, and its URI is kept for onActivityResult.
                            File tempFile = Utils.createTemporaryFile("photo_", ".jpg");
                            mSelectedPhotoUri = Uri.fromFile(tempFile);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mSelectedPhotoUri);
                            startActivityForResult(cameraIntent, reqCodeCamera);
                        } else if(which == 1){
                            Intent i = new Intent(Intent.ACTION_PICK,
                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // Single selection is requested, which matches onActivityResult adding
                            // only the first returned item.
                            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                            startActivityForResult(i, reqCodeAlbum);
                        }

                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        };
    }

    /**
     * An AsyncTask that performs submission of all data to the server
     */
    private class SubmitTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Shown from onPreExecute to onPostExecute. It is not cancelable, so the form cannot be
         * edited while the upload runs.
         */
        private ProgressDialog mDialog;
        private String         mUserID;
        private String         mAccountName;
        private String         mAccountNumber;
        private String         mTransactionPassword;
        private List<Uri>      mAccountStatementUris;
        private List<Uri>      mNricUris;
        private String         mBankName;

        /**
         * All values are captured on the UI thread before execute, so doInBackground never touches
         * views.
         */
        public SubmitTask(String userID, String accountName, String accountNumber,
                          String transactionPassword, String bankName,
                          List<Uri> accountStatementUris, List<Uri> nricUris) {
            mUserID = userID;
            mAccountName = accountName;
            mAccountNumber = accountNumber;
            mTransactionPassword = transactionPassword;
            mBankName = bankName;
            mAccountStatementUris = accountStatementUris;
            mNricUris = nricUris;
        }

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(getActivity());
            mDialog.setMessage(getString(R.string.bank_account_submitting));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Upload Bank statements
            final List<String> statementUploadIDs = uploadImages(mAccountStatementUris, mUserID);

            // Upload NRIC documents
            final List<String> icUploadIDs = uploadImages(mNricUris, mUserID);

            // Both uploads run in full even if the first returns null. Submission fails if either
            // returns null, and images already uploaded by then stay on the server.
            if(statementUploadIDs != null && icUploadIDs != null) {
                // IDs are joined with statements first and NRIC second; e.g. statement IDs 11 and
                // 12 plus NRIC ID 31 are sent as "11,12,31".
                List<String> attachmentIDs = new ArrayList<String>();
                attachmentIDs.addAll(statementUploadIDs);
                attachmentIDs.addAll(icUploadIDs);

                List<NameValuePair> nameValuePairs = new ArrayList<>();

                nameValuePairs.add(new BasicNameValuePair("accountNumber", mAccountNumber));
                nameValuePairs.add(new BasicNameValuePair("accountName", mAccountName));
                nameValuePairs.add(new BasicNameValuePair("transactionPassword", mTransactionPassword));
                nameValuePairs.add(new BasicNameValuePair("bankName", mBankName));
                nameValuePairs.add(new BasicNameValuePair("attachmentID", TextUtils.join(",", attachmentIDs)));
                nameValuePairs.add(new BasicNameValuePair("userID", mUserID));

                try {
                    HttpPost httpMethod = new HttpPost();
                    // The form is URL-encoded as UTF-8, and the encoding exception is reported as
                    // a failed submission.
                    httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                    String url = String.format("%s%s",
                            "https://www.shop-service.example/app/", "bankAccountRegister.php");
                    // Only a null response counts as failure. Any non-null body, whatever its
                    // content, makes the submission succeed.
                    String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);

                    if(responseBody == null) {
                        return false;
                    }

                    return true;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // The fragment may have been detached while uploading; getActivity() would then be
            // null, so the result is dropped, and the dialog went with the activity.
            if(isAdded()) {
                // The dialog is dismissed only while the fragment is attached, which is the only
                // case in which the activity is touched.
                if(mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                if(status) {
                    // Return to the previous activity
                    Intent data = new Intent();
                    // The caller receives RESULT_OK with an empty intent.
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), R.string.bank_account_submission_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Upload images to the server
         *
         * @param uris a list of image Uris
         * @return the list of file upload IDs if all succeeded, null otherwise
         */
        private List<String> uploadImages(List<Uri> uris, String userID) {
            // Returns IDs in the same order as uris. The first failing image returns null and
            // abandons the rest of the list.
            List<String> uploadIDs = new ArrayList<String>();
            try {
                Bitmap bm;
                // One timestamp covers the whole batch, and names differ only by a five-digit
                // index; e.g. user "42" at index 3 gives "42_" plus the 14-digit timestamp plus
                // "00003.jpg".
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String dateString = dateFormat.format(new Date());

                for(int x = 0, size = uris.size(); x < size; x++) {
                    Uri uri = uris.get(x);
                    // The application's resolver: the fragment may leave its activity meanwhile.
                    bm = MediaStore.Images.Media.getBitmap(SnapSellApplication.instance().getContentResolver(), uri);

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Every image is decoded to a full bitmap and re-encoded as JPEG at quality
                    // 90, whatever its source format, before being Base64-encoded.
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                    byte[] bytes = bos.toByteArray();

                    String encodedData = Base64.encodeToString(bytes, Base64.DEFAULT);
                    String filename = String.format("%s_%s%05d.jpg", userID, dateString, x);

                    List<NameValuePair> nameValuePairs = new ArrayList<>();
                    // The image travels as a data URI string in a form field, with mode "base64"
                    // describing its encoding.
                    nameValuePairs.add(new BasicNameValuePair("filefield", String.format("data:image/jpg;base64,%s", encodedData)));
                    nameValuePairs.add(new BasicNameValuePair("recallid", filename));
                    nameValuePairs.add(new BasicNameValuePair("mode", "base64"));
                    nameValuePairs.add(new BasicNameValuePair("type", "image"));

                    HttpPost httpMethod = new HttpPost();
                    httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                    String url = String.format("%simageupload.php", "https://www.shop-service.example/app/");
                    String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);

                    try {
                        // The response must be JSON carrying both "apiUploadsID" and "fileurl".
                        // getString throws if either is missing, so a response without "fileurl"
                        // also fails the batch.
                        JSONObject json = new JSONObject(responseBody);
                        String fileUploadID = json.getString("apiUploadsID");
                        json.getString("fileurl");

                        uploadIDs.add(fileUploadID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return uploadIDs;
        }
    }

    /**
     * Grid adapter over a list of image URIs plus one trailing add cell. It knows the request
     * codes its add button must use.
     */
    private class AttachmentAdapter extends BaseAdapter {
        private List<Uri> mAttachmentUris = new ArrayList<>();
        private final int REQ_CODE_TAKE_PHOTO;
        private final int REQ_CODE_SELECT_IMAGE;

        public AttachmentAdapter(int reqCodeCamera, int reqCodeAlbum) {
            REQ_CODE_TAKE_PHOTO = reqCodeCamera;
            REQ_CODE_SELECT_IMAGE = reqCodeAlbum;
        }

        @Override
        public int getCount() {
            // For example, 2 attachments give 3 cells: positions 0 and 1 are thumbnails and
            // position 2 is the add button.
            return mAttachmentUris.size() + 1; // add 1 for the 'Add' button
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void addImageUri(Uri uri) {
            mAttachmentUris.add(uri);
            notifyDataSetChanged();
        }

        /**
         * Removes the first entry equal to the URI and refreshes the grid.
         */
        public void removeImageUri(Uri uri) {
            mAttachmentUris.remove(uri);
            notifyDataSetChanged();
        }

        /**
         * Returns the live backing list, so verifyFields and SubmitTask see current additions and
         * removals.
         */
        public List<Uri> getAttachmentUris() {
            return mAttachmentUris;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;

            // The position just past the last URI is the add cell.
            if(position == mAttachmentUris.size()) {
                // Inflate the 'Add' button
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.bank_register_attachment_add_item, parent, false);

                final ImageButton addButton = (ImageButton) v.findViewById(R.id.add_attachment_button);
                addButton.setOnClickListener(getOnAddAttachmentClickedListener(REQ_CODE_TAKE_PHOTO,
                        REQ_CODE_SELECT_IMAGE));
            } else {
                // Inflate thumbnail items
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.bank_register_attachment_item, parent, false);

                final ImageView thumbnailImage = (ImageView) v.findViewById(R.id.thumbnail_imageview);
                final ImageButton removeButton = (ImageButton) v.findViewById(R.id.remove_button);
                final Uri imageUri = mAttachmentUris.get(position);

                try {
                    GridView gv = (GridView) parent;
                    // Thumbnails are square with a side of grid width divided by column count;
                    // e.g. a 600 px grid with 3 columns gives 200 px.
                    int imageSize = gv.getWidth() / gv.getNumColumns();
                    // The full image is decoded on the UI thread, then ThumbnailUtils scales and
                    // center-crops it to the square.
                    Bitmap oriBitmap = MediaStore.Images.Media.getBitmap(
                            getActivity().getContentResolver(), imageUri);
                    Bitmap b = ThumbnailUtils.extractThumbnail(oriBitmap, imageSize, imageSize);
                    thumbnailImage.setImageBitmap(b);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                removeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removal goes by URI rather than position, so it still hits the right
                        // entry after earlier cells shift.
                        removeImageUri(imageUri);
                    }
                });
            }

            return v;
        }
    }
}
