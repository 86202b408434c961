package com.dallalor.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dallalor.coupons.GoogleAnalyticsApp;
import com.dallalor.obj.Preference_Result;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ro.evtedor.RTUI.R;

public class SignINActivity extends Activity
{
	EditText editEmail;
	EditText editPwd;
	ProgressBar progress_bar;
	TextView txtResult;
	Button btn_sign_in;
	String email,password;
	SharedPrefs prefs;
	//Facebook
	LoginButton loginButton;
	CallbackManager callbackManager;
	ShareDialog shareDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		FacebookSdk.sdkInitialize(getApplicationContext());
		setContentView(R.layout.activity_sign_in);
		////
		// Get tracker.
		Tracker t = ((GoogleAnalyticsApp)this.getApplication()).getTracker(
		    GoogleAnalyticsApp.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName("Sign-In View");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
		////
        GenVars.set_logged_in(this, false);
        //log out of Facebook before a new sign in
        LoginManager loginManager=LoginManager.getInstance();
        if(loginManager!=null)
        {    
        	loginManager.logOut();
        }
        loginFB();
		
		editEmail=(EditText)findViewById(R.id.editEmail);
		editPwd=(EditText)findViewById(R.id.editPwd);
		prefs=new SharedPrefs(this);
		String email_pref=prefs.getPref("email");
		if(email_pref!=null)editEmail.setText(email_pref);
		progress_bar=(ProgressBar)findViewById(R.id.progress_bar);
		txtResult=(TextView)findViewById(R.id.txtResult);
		btn_sign_in=(Button)findViewById(R.id.btn_sign_in);
		showWorkingControls(false,false,"");
		
		showVersion();
		
		////GPS checking and enabling
		GPSNetworkChecker.enableGPSLocationWifiNetwork(this);
	}
	private void showVersion()
	{
		try {
			String versionName = getPackageManager()
			  .getPackageInfo(getPackageName(), 0).versionName;
			TextView txt_version=(TextView)findViewById(R.id.txt_version);
			txt_version.setText("Version " + versionName);
			
			} catch (PackageManager.NameNotFoundException e) { }
	}
	/**
	 * This captures all events outside the edit boxed, so that if
	 * one of them were on focus and as a result we hide the cursor
	 * */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus=getCurrentFocus();
		if(focus!=null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		return true;
	}
	public void onSignIN(View v)
	{
		showWorkingControls(true, false,"");
		email=editEmail.getText().toString();
		password=editPwd.getText().toString();
		UserTasks task=new UserTasks(this);
		task.loginUser(email,password);
		btn_sign_in.setEnabled(false);
	}
	public void onReceiveResult(boolean success,String message)
	{
		btn_sign_in.setEnabled(true);
		if (success)
		{
			GenVars.preferences=new Preference_Result();//Reset preferences
			GenVars.User.set_email(this, email);
			GenVars.User.password=password;
			GenVars.set_logged_in(this, true);
			GenVars.set_loggedType(this,true);
			
			prefs.setPref("email",email); //store email in preferences
			//Download preferences
			DownloadPreferences df=new DownloadPreferences(this);
			df.downoad();
			trackLogin();
		}
		else
		{
			showWorkingControls(false, success, message);		
		}
	}
	public void onReceiveResultFB(boolean success,String message)
	{
		btn_sign_in.setEnabled(true);
		if (success)
		{
			GenVars.preferences=new Preference_Result();//Reset preferences
			GenVars.User.set_email(this, email);
			GenVars.User.password=password;
			GenVars.set_logged_in(this, true);
			GenVars.set_loggedType(this,false);
			//Download preferences
			DownloadPreferences df=new DownloadPreferences(this);
			df.downoad();

		}
		else
		{
			showWorkingControls(false, success, message);		
		}
	}
	public void onBack(View v)
	{
		
		Intent intent = new Intent(this, SignActivity.class);
		startActivity(intent);
		finish();
	}
	public void showWorkingControls(boolean started,boolean result,String message)
	{
		progress_bar.setVisibility(started?View.VISIBLE:View.GONE);
		txtResult.setVisibility(started?View.GONE:View.VISIBLE);
		txtResult.setTextColor(result? Color.BLUE:Color.RED);
		txtResult.setText(message);
		if((message==null) || (message.isEmpty())) txtResult.setVisibility(View.GONE);
	}
	
	public void onResetPassword(View v)
	{
		
		//validate email
		if(!isValidEmail(editEmail.getText().toString()))
		{
			txtResult.setText("Email address is not valid");
			txtResult.setVisibility(View.VISIBLE);
		}
		else
		{
			txtResult.setText("");
			txtResult.setVisibility(View.GONE);
			//Ask for confirmation
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Reset Password ?")
			       .setTitle("Password Reset");
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                // User cancelled the dialog
	            }
	        });
			builder.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                // User clicked OK button
	            	UserTasks task=new UserTasks(SignINActivity.this);
	            	email=editEmail.getText().toString();
	            	task.resetPassword(email);
	            }
	        });
			 AlertDialog dialog = builder.create();
			 dialog.show();
		}
	}
	public void onResetPasswordResult(boolean succes ,String message)
	{
		if(succes)
		{
			message="Your password has been reset. Please check your email for further details.";
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		       .setTitle("Password Reset");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
            }
        });
		 AlertDialog dialog = builder.create();
		 dialog.show();
	}
	/**
	 * Check the validity of an email
	 */
	public final static boolean isValidEmail(CharSequence target)
	{
	    if (TextUtils.isEmpty(target)) 
	    {
	        return false;
	    } 
	    else 
	    {
	        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}

	//Facebook login
	private void loginFB()
	{
		loginButton = (LoginButton) findViewById(R.id.login_button);
		List<String> permissionNeeds = Arrays.asList("public_profile","email","user_birthday");

		loginButton.setReadPermissions(permissionNeeds);
		callbackManager = CallbackManager.Factory.create();
		loginButton.registerCallback(callbackManager,new FacebookCallback<LoginResult>() 
		{
		    @Override
		    public void onSuccess(final LoginResult loginResult)
		    {
		    	showWorkingControls(false,false, "");// at start we set the text to "" to clear the message
		    	final LoginResult loginResult_f=loginResult;//final copy to access in gdrequestcallback
		        final AccessToken token=loginResult.getAccessToken();
		    	//Check permissions - email may be revoked by user - show err and revoke permission
		    	

				GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() 
				{
		                     
			         @Override
		             public void onCompleted(JSONObject object, GraphResponse response) 
		             {

		            	 try
		            	 {
		            	 if(loginResult_f.getRecentlyDeniedPermissions().contains("email"))
		            	 {
		            		//Email permission is revoked - make user to re-sign in against with default permissions (retry)
		            		LoginManager loginManager=LoginManager.getInstance();
		                    if(loginManager!=null)
		                    {    
		                        	loginManager.logOut();
		                    }
		                    
		                    Toast.makeText(SignINActivity.this, "Please don't revoke permisions. Try again !", Toast.LENGTH_LONG).show();
		            	    showWorkingControls(false,false,"Please don't revoke permisions. Try again !"); 
		            	    revokeFBApp(token);//Remove permissions / Revoke plugin
		            	 }
		            	 else if (object == null)
		            	 {
		            		 //The profile request failed (network error, expired token)
		            		 Toast.makeText(SignINActivity.this, "Error getting user data ", Toast.LENGTH_LONG).show();
		            	 }
		            	 else
		            	 {	
		            		 String email = object.getString("email");
		            		 prefs.setPref("email", email);//save it in prefs for later use
		            		 String id=object.getString("id");
		            		 GenVars.set_fb_id(SignINActivity.this, id);
			                 String birthday = object.getString("birthday");
			                 String name=object.getString("first_name") + " " + object.getString("last_name");
			                 SignINActivity.this.email=email;//set this global val as stores it on submit (login)
			                 GenVars.User.set_name(SignINActivity.this,name);
			                 GenVars.User.birthday=birthday;
			                 
			                 UserTasks task=new UserTasks(SignINActivity.this);
			                 task.loginUserFacebook(email,name);
			                 trackLoginFB();//track event in google analytics too
		            	 }
		            	 } catch (JSONException e)
		            	 {
		            		 Toast.makeText(SignINActivity.this, "Error getting user data ", Toast.LENGTH_LONG).show();
		            		 Log.e("GD", "ERROR "+e.getLocalizedMessage());
		            		 e.printStackTrace();
		            	 }
		          
		            }//end onCompleted
		        }//end GraphRequest			

				);
				
				request.executeAsync();//make the request
		    }

		    @Override
		    public void onCancel() 
		    {
		        Toast.makeText(SignINActivity.this, "Login failed. Please try again !", Toast.LENGTH_LONG).show();
		        
		    }

		    @Override
		    public void onError(FacebookException exception) 
		    {
		        
		    	try
		    	{
		    		Toast.makeText(SignINActivity.this, "Error: "+ exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		    		Log.e("GD", "Error:"+exception.getLocalizedMessage());
		    		
		    	} catch(Exception ex)
		    	{
		    		Toast.makeText(SignINActivity.this, "Error signing in ", Toast.LENGTH_LONG).show();
		    	}
		    }
		});//end FBLogin button

	}//end loginFB()
	//Revoke the app's permissions with a DELETE request
	private void revokeFBApp(AccessToken token)
	{
		
            GraphRequest req=GraphRequest.newGraphPathRequest(token,"me/permissions",
            	      new GraphRequest.Callback() 
            	    {
            	            @Override
            	            public void onCompleted(GraphResponse graphResponse) 
            	            {
            	            }
            	 });
            Bundle parameters=new Bundle();
            parameters.putString("method","DELETE");
            req.setParameters(parameters);
            req.executeAsync();
	}
	
	@Override
	public void onResume() {
		showWorkingControls(false, false,"");//reset the progress bar and result text
	    super.onResume();
	    
	}

	@Override
	public void onStop() 
	{
	    super.onStop();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		GPSNetworkChecker.locationGPSNetwork_opened=false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		//This should be called to propagate data back to facebook plugin/fragment
		//We check if data belongs to facebook plugin (fragment) by evaluation of request code
		//We check for requestCode values (LOCATION_REQUEST, WIFI_REQUEST) -> meaning that we opened intents for GPS/Wifi services
		//So here (if request code is not one of them) we raise the callback to notify facebook class
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode!=GPSNetworkChecker.WIFI_REQUEST) &&(requestCode!=GPSNetworkChecker.LOCATION_REQUEST))
		{
			//this is related to facebook
			callbackManager.onActivityResult(requestCode, resultCode, data);//this passes the event to the plugin we are using
		}
		
		//we verify to see if we need to close the GPS menu
		//this is related to GPSNetworkChecker
		if ((GPSNetworkChecker.isEnabledGPSLocationWifiNetwork(this))&& (GPSNetworkChecker.dialogAlert!=null))
		{
			GPSNetworkChecker.dialogAlert.dismiss(); //Close the dialog 
		}
			
		if(requestCode==GPSNetworkChecker.WIFI_REQUEST)
		{
			//the calling activity asked for services to be enabled
			//we just opened the os selector for these - so we need to check if they are not
			// and create dialogs for wanted services
			GPSNetworkChecker.enableGPSLocationWifiNetwork(this);
			GPSNetworkChecker.isEnabledGPSLocationWifiNetwork(this); //send the same activity
															
		}
		else if (requestCode==GPSNetworkChecker.LOCATION_REQUEST)
		{
			//activity asked for wifi only. we just check to see if it is enebled.
			GPSNetworkChecker.isEnabledGPSLocationWifiNetwork(this);				
		}
	}
	/**
	 * This method tracks a login over FB accounts
	 */
	private void trackLoginFB() 
	{
		// Get tracker.
		Tracker t = ((GoogleAnalyticsApp) this.getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("Facebook Account Authentication").setAction("Authenticated - Facebook").setLabel("Facebook Account Authentication");
		t.send(builder.build());
	}
	/**
	 * This method tracks a login over RTUI accounts
	 */
	private void trackLogin() 
	{
		// Get tracker.
		Tracker t = ((GoogleAnalyticsApp) this.getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("RTUI Account Authentication").setAction("Authenticated - RTUI").setLabel("RTUI Account Authentication");
		t.send(builder.build());
	}
}
