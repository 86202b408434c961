package com.dallalor.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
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
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dallalor.coupons.GoogleAnalyticsApp;
import com.dallalor.obj.Preference_Result;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ro.evtedor.RTUI.R;

public class SignUPActivity extends Activity
{
	EditText editFullName;
	EditText editEmail;
	EditText editPwd;
	EditText editPWdConfirm;
	ProgressBar progress_bar;
	TextView txtResult;
	Button btn_sign_up;
	String email,password1,name ;
	SharedPrefs prefs;
	//Facebook
	CallbackManager callbackManager;
	LoginButton loginButton;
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		FacebookSdk.sdkInitialize(getApplicationContext());
		setContentView(R.layout.activity_sign_up);
		// Get tracker.
		Tracker t = ((GoogleAnalyticsApp)this.getApplication()).getTracker(
		    GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		// Set screen name.
		t.setScreenName("Sign-Up View");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

		editFullName=(EditText)findViewById(R.id.editFullName);
		editEmail=(EditText)findViewById(R.id.editEmail);
		editPwd=(EditText)findViewById(R.id.editPwd);
		
		editPWdConfirm=(EditText)findViewById(R.id.editPWdConfirm);
		progress_bar=(ProgressBar)findViewById(R.id.progress_bar);
	
		txtResult=(TextView)findViewById(R.id.txtResult);
		btn_sign_up=(Button)findViewById(R.id.btn_sign_up);		

		LoginManager loginManager=LoginManager.getInstance();
		if(loginManager!=null){loginManager.logOut();}//Sign out
		prefs=new SharedPrefs(this);
		prefs.getPref("email");
		//Load facebook login button
		loginFB();
		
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
	
	public void onSignUp(View v)
	{
		btn_sign_up.setEnabled(false);
		showWorkingControls(true, false,"");
		name=editFullName.getText().toString();
		email=editEmail.getText().toString();
		password1=editPwd.getText().toString();
		String password2=editPWdConfirm.getText().toString();
		UserTasks task=new UserTasks(this);
		task.createUser(name,email,password1,password2);
		btn_sign_up.setEnabled(false);
	}
	public void onReceiveResult(boolean success,String message)
	{
		btn_sign_up.setEnabled(true);
		if (success)
		{
			GenVars.User.set_name(this, name);
			GenVars.User.set_email(this, email);
			GenVars.User.password=password1;
			//show sign-in activity
			Intent intent = new Intent(this, SignINActivity.class);
			startActivity(intent);
			trackSignUp(); //track the sign-up action in google analytics (custom event log)
			finish();
		}
		else
		{
			showWorkingControls(false,success,message);
		}
	}
	public void showWorkingControls(boolean started,boolean result,String message)
	{
		progress_bar.setVisibility(started?View.VISIBLE:View.GONE);
		txtResult.setVisibility(started?View.GONE:View.VISIBLE);
		txtResult.setTextColor(result?Color.BLUE:Color.RED);
		txtResult.setText(message);
		if((message==null) || (message.isEmpty())) txtResult.setVisibility(View.GONE);
	}
	public void onBack(View v)
	{
		
		Intent intent = new Intent(this, SignActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		GPSNetworkChecker.locationGPSNetwork_opened=false;
	}
//Facebook login methods
	private void loginFB()
	{
		loginButton = (LoginButton) findViewById(R.id.login_button);
		List<String> permissionNeeds = Arrays.asList("public_profile","email");
		loginButton.setReadPermissions(permissionNeeds);
		
		callbackManager = CallbackManager.Factory.create();
		loginButton.registerCallback(callbackManager,new FacebookCallback<LoginResult>() 
		{
		    @Override
		    public void onSuccess(final LoginResult loginResult)
		    {
		    	showWorkingControls(false,false, "");//First mess is blank - it clears previous mess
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
		                    
		                    Toast.makeText(SignUPActivity.this, "Please don't revoke permisions. Try again !", Toast.LENGTH_LONG).show();
		            	    showWorkingControls(false,false,"Please don't revoke permisions. Try again !"); 
		            	    revokeFBApp(token);//Remove permissions / Revoke plugin
		            	 }
		            	 else if (object == null)
		            	 {
		            		 //The profile request failed (network error, expired token)
		            		 Toast.makeText(SignUPActivity.this, "Error getting user data ", Toast.LENGTH_LONG).show();
		            	 }
		            	 else
		            	 {	
		            		 String email = object.getString("email");
		            		 prefs.setPref("email", email);//save it in prefs for later use
		            		 GenVars.set_fb_id(SignUPActivity.this, object.getString("id"));
			                 String birthday = "";
			                 String name=object.getString("first_name") + " " + object.getString("last_name");
			                 SignUPActivity.this.email=email;//set this global val as stores it on submit (login)
			                 GenVars.User.set_name(SignUPActivity.this, name);
			                 GenVars.User.birthday=birthday;
			                 
			                 UserTasks task=new UserTasks(SignUPActivity.this);
			                 task.loginUserFacebook(email,name);
			                 trackLoginFB();//track event in google analytics
		            	 }
		            	 } catch (JSONException e)
		            	 {
		            		 Toast.makeText(SignUPActivity.this, "Error getting user data ", Toast.LENGTH_LONG).show();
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
		        Toast.makeText(SignUPActivity.this, "Login failed. Please try again !", Toast.LENGTH_LONG).show();
		        
		    }

		    @Override
		    public void onError(FacebookException exception) 
		    {
		    	try
		    	{
		    		Toast.makeText(SignUPActivity.this, "Error: "+ exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		    		Log.e("GD", "Error:"+exception.getLocalizedMessage());
		    		
		    	} catch(Exception ex)
		    	{
		    		Toast.makeText(SignUPActivity.this, "Error signing in ", Toast.LENGTH_LONG).show();
		    	}
		    }
		});//end FBLogin button

	}//end loginFB()

	public void onReceiveResultFB(boolean success,String message)
	{
		btn_sign_up.setEnabled(true);
		if (success)
		{
			GenVars.preferences=new Preference_Result();//Reset preferences
			GenVars.User.set_email(this, email);
			GenVars.User.password=password1;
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
	
	//Revoke the app's permissions with a DELETE request
	private void revokeFBApp(AccessToken token)
	{
		
            GraphRequest req=GraphRequest.newGraphPathRequest(token,"me/permissions",
            	      new GraphRequest.Callback() 
            	    {
            	            @Override
            	            public void onCompleted(GraphResponse graphResponse) 
            	            {
            	            	progress_bar.setVisibility(View.GONE);
            	            }
            	 });
            Bundle parameters=new Bundle();
            parameters.putString("method","DELETE");
            req.setParameters(parameters);
            req.executeAsync();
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
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("Facebook Account Authentication").setAction("Authenticated").setLabel("Facebook Account Authentication");
		t.send(builder.build());
	}

	/**
	 * This method tracks the creation of an RTUI account
	 */
	private void trackSignUp() 
	{
		// Get tracker.
		Tracker t = ((GoogleAnalyticsApp) this.getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("RTUI Account Authentication").setAction("Account Created").setLabel("RTUI Account Authentication");
		t.send(builder.build());
	}
  
}
