/*
 * Feedback form. Its submit button first checks that the feedback and contact fields are both
 * filled, then posts them with the current user's id in a background task. A non-null server reply
 * counts as success and finishes the hosting activity with RESULT_OK; any other outcome shows a
 * failure Toast and keeps the form open.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.SnapSellUser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackFragment extends BaseFragment {
	/**
	 * Bound in onCreateView; verifyFields and the submit handler both read these fields.
	 */
	TextView mFeedbackText;
	TextView mContactText;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setTitle(R.string.feedback_title);
        View v = inflater.inflate(R.layout.fragment_feedback, container,
                false);
        
        mFeedbackText = (TextView) v.findViewById(R.id.feedback_text);
        mContactText = (TextView) v.findViewById(R.id.contact_text);
        
        Button submitButton = (Button) v.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If a field is empty, one message is shown and nothing is sent.
				String error = verifyFields();
				if (error != null) {
					Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The id is taken from SnapSellApplication's current user at click time, so
				// submitting requires a logged-in user.
				SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
				SubmitTask task = new SubmitTask(user.id, 
						mFeedbackText.getText().toString(),
						mContactText.getText().toString());
				task.execute();
			}
		});
        return v;
    }
    
    /**
     * Returns the first error in field order, or null when both fields are filled; for example,
     * when both are empty only the feedback message is returned.
     */
    private String verifyFields() {
    	String errorMessage = null;
    	if (Utils.isStringEmpty(mFeedbackText.getText().toString())) {
    		errorMessage = getString(R.string.feedback_verify_feedback);
    	} else if (Utils.isStringEmpty(mContactText.getText().toString())) {
    		errorMessage = getString(R.string.feedback_verify_contact);
    	}
    	return errorMessage;
    }
    
    /**
     * Posts userID, contact and feedback, form-encoded as UTF-8, to the feedback endpoint; any
     * non-null reply string counts as success, and the reply body is not read.
     */
    private class SubmitTask extends AsyncTask<Void, Void, Boolean> {
    	
    	private final String mUserID;
    	private final String mFeedback;
    	private final String mContact;
    	private ProgressDialog mDialog;
    	
    	public SubmitTask(String userID, String feedback, String contact) {
    		mUserID = userID;
    		mFeedback = feedback;
    		mContact = contact;
    	}
    	
    	@Override
	    protected void onPreExecute() {
    		mDialog = new ProgressDialog(getActivity());
			mDialog.setMessage(FeedbackFragment.this.getString(R.string.feedback_submitting));
			mDialog.setCancelable(false);
			mDialog.show();
	    }
    	
        @Override
        protected Boolean doInBackground(Void... params) {
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        	nameValuePairs.add(new BasicNameValuePair("userID", mUserID));
        	nameValuePairs.add(new BasicNameValuePair("contact", mContact));
        	nameValuePairs.add(new BasicNameValuePair("feedback", mFeedback));
        	
            try {
            	HttpPost httpMethod = new HttpPost();
                httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                String url = String.format("%s%s", "https://www.shopapp.example/api/", "feedbackSubmit.php");
                String str = Utils.getStringResponseFromUrl(url, httpMethod);
                // Success only means some response came back; a null reply or an encoding failure
                // returns false.
                if (str != null) {
                	return true;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return false;
        }
        
        @Override
	    protected void onPostExecute(Boolean status) {
	        // A dialog of an activity that is gone is not dismissed; it went with its window.
	        if (isAdded()) {
	        	if (mDialog.isShowing())
					mDialog.dismiss();
	            if (status){
	                Toast.makeText(getActivity(), R.string.feedback_submit_succeed,
	                        Toast.LENGTH_SHORT).show();
	                Intent data = new Intent();
	                // An empty Intent with RESULT_OK tells the launching screen the feedback was
	                // sent, and then this activity closes.
	                getActivity().setResult(Activity.RESULT_OK, data);
	                getActivity().finish();
	            }else {
	                Toast.makeText(getActivity(), R.string.feedback_submit_failed,
	                        Toast.LENGTH_SHORT).show();
	            }
	        }   
	    }        
    }
}
