/*
 * Lists coupons near the current location in a ListView, fetching them a page at a time from the
 * server's /coupons endpoint through an AsyncTask. onCreateView wires the list, the adapter, and
 * the click and scroll listeners, and adds a no-results label and a spinner to the activity's
 * content view. onResume reloads from offset 0 when the distance or category list in the
 * preferences differs from the copy taken in onPause. The scroll listener advances start by LIMIT
 * and calls downoadCoupons. Its task parses a page off the UI thread, and onPostExecute appends
 * that page to coupons, the list the adapter shows. A first page with results also triggers coupon
 * notifications.
 */
package com.dallalor.core;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallalor.obj.CouponsSearch_Params;
import com.dallalor.obj.CouponsSearch_Result;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ro.evtedor.RTUI.R;

/**
 * Shows coupons near the current location, loaded one page of LIMIT items at a time. The field
 * start is the offset of the last page requested; a failed request takes its page back.
 */
public class CouponsFragment extends Fragment{
	
	ListView listView;
	TextView  txtNoresult;
	ProgressBar pbLoading;

    /**
     * Backing list shared with listAdapter; pages are appended to it in onPostExecute and it is
     * cleared in place by emptyList.
     */
    List<CouponsSearch_Result> coupons;
	/**
	 * Search distance saved in onPause; while it is still zero, onResume skips the distance
	 * comparison.
	 */
	int old_distance;
	int start;
	/**
	 * Total reported by the last parsed response; the scroll listener sends no further request
	 * once start reaches it.
	 */
	public int count_coupons;
    final int LIMIT=10;
	/**
	 * Copy of the category list taken in onPause, compared position by position in
	 * isCategoriesChanged.
	 */
	ArrayList<String> oldCategories;
	 String url_request;
	 CouponListAdapter listAdapter;
	 CouponsSearch_Params params;
	 /**
	  * The task that downoadCoupons cancels before it creates a new one.
	  */
	 DownloadCouponsTask downloadCouponsTask;
	 NotificationManager notificationManager;
	 /**
	  * Set when the scroll listener asks for a page and cleared in onPostExecute, so one bottom
	  * reach sends one request.
	  */
	 boolean bottom_reached;
	 ProgressBar progress_bottom;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
		View rootView= inflater.inflate(R.layout.coupons_fragment, container, false);
		     
		progress_bottom=(ProgressBar)rootView.findViewById(R.id.progress_bottom);
		
		  // The container's context is passed on to the views built in initCoupons, so this call
		  // dereferences container.
		  Context ctx = container.getContext();
	        
	        // initCoupons assigns listView, so it must run before setListScrollListener.
	        initCoupons(rootView,ctx);
	        
	        setListScrollListener();
	        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	        
	        hideKeyboard1(getActivity());
        return rootView;
    }
	
	
	/**
	 * Casts ctx to Activity to find the focused view, so the context passed in must be an
	 * Activity; with nothing focused there is no window token to use, and it returns early.
	 */
	public static void hideKeyboard1(Context ctx) {
	  
		    InputMethodManager inputManager = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
	
		    // check if no view has focus:
		    View v = ((Activity) ctx).getCurrentFocus();
		    if (v == null) 
		        return;
		
		    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		    }
	
	@Override
	public void onPause() {
		super.onPause();
			
		 // Snapshot taken so onResume can tell whether the preferences changed while the fragment
		 // was paused; the categories go into a new list so the snapshot is separate from the
		 // shared one.
		 if (GenVars.preferences!=null){
			 old_distance=GenVars.preferences.distance;
		 	 oldCategories=new ArrayList<String>(GenVars.preferences.arCategories);
		 }
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	
		 // With no list yet, a new one is made and fillList binds a fresh adapter to it.
		 if (coupons==null){
			 coupons=new ArrayList<CouponsSearch_Result>();
		    fillList();
		 }
		 
		// Reloads from offset 0 on a change. For example, a distance of 10 saved at pause and 25
		// on return clears the list and requests items 0 to 9.
		if ((old_distance!=0 && old_distance!=GenVars.preferences.distance) || (isCategoriesChanged())){
			 emptyList();
			 downoadCoupons(0,LIMIT,false);
		}
		
	}
	
	/**
	 * Lets the host stop the current page request; it does nothing when no task has been created.
	 */
	public void cancelTask(){
		if (downloadCouponsTask!=null)
			downloadCouponsTask.cancel(true);
	}
		
  /**
   * True when the lists differ in size or in any position, compared case-insensitively, so [a, b]
   * against [b, a] counts as a change; a null list on either side counts as unchanged.
   */
  private boolean isCategoriesChanged(){
	  if (GenVars.preferences.arCategories==null || oldCategories==null)
		  return false;
	  
	  if (GenVars.preferences.arCategories.size()!=oldCategories.size())
		  return true;
	  
	  for (int i=0;i<GenVars.preferences.arCategories.size();i++){
		  
		  String categ=GenVars.preferences.arCategories.get(i);
		  String old_categ=oldCategories.get(i);
		  if (categ.equalsIgnoreCase(old_categ)==false)
				  return true;
					  	  
	  }
	  
	  return false;
  }
	private void showCityZipInput(Context context){
		// no city/zip popup while the location screen is open
		if (GPSNetworkChecker.locationGPSNetwork_opened==false){
			// The host activity must be a MainActivity for this cast.
			CityZipSetter zipsetter=new CityZipSetter((MainActivity)getActivity());
			zipsetter.showSearchCity();
					
			}
		
	}
		
	/**
	 * Rebuilt for each request so it picks up the latest location and the current value of the
	 * start field, not the start argument of downoadCoupons.
	 */
	private void setParams(){
		params=new CouponsSearch_Params();
		params.zip=null;
		params.coords=GenVars.currentLocationParam;
		params.start=String.valueOf(start);
		params.limit=String.valueOf(LIMIT);
		
	}
	
	private void initCoupons(View rootView,Context ctx){
		 
		    // Keeps an existing list across view recreation, so the adapter made by fillList shows
		    // the pages already loaded.
		    if (coupons==null)
		    	coupons=new ArrayList<CouponsSearch_Result>();
	        listView=(ListView)rootView.findViewById(R.id.listViewCoupons);	  
	        onClickItemListView();
	        fillList();
	        addProgressLoading(ctx);
			
	}
	
	@Override
	public void onDetach() {
		
		  
		  // The label and spinner were added to the activity's content view, not this fragment's
		  // layout, so they are removed here or they would stay on screen.
		  ViewGroup root = (ViewGroup) getActivity().findViewById(android.R.id.content);
	       
	        if (txtNoresult!=null){
	          root.removeView(txtNoresult);
	        }
	        if (pbLoading!=null){
	            root.removeView(pbLoading);
	          }
		super.onDetach();
	}
	
	
	
	@Override
	public void onAttach(Activity activity) {

	    super.onAttach(activity);
	    
	}

	
	/**
	 * Removes any label and spinner left from an earlier view creation before adding new ones, so
	 * repeated onCreateView calls do not stack copies; both start hidden until setEmptyListView
	 * picks one.
	 */
	private void addProgressLoading(Context ctx){
		
		ViewGroup root = (ViewGroup) getActivity().findViewById(android.R.id.content);
       
        if (txtNoresult!=null){
          root.removeView(txtNoresult);
        }
        if (pbLoading!=null){
            root.removeView(pbLoading);
          }
       
        txtNoresult=new TextView(ctx);
        LinearLayout.LayoutParams lptxt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1f);
        txtNoresult.setLayoutParams(lptxt);
        txtNoresult.setGravity(Gravity.CENTER);
        txtNoresult.setText("No Coupons Found.");
        txtNoresult.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        txtNoresult.setVisibility(View.GONE);
        pbLoading = new ProgressBar(ctx, null, android.R.attr.progressBarStyleLargeInverse);
        pbLoading.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1f));
        pbLoading.setIndeterminate(false);      
        pbLoading.setVisibility(View.GONE);
        
        root.addView(txtNoresult);
        root.addView(pbLoading);
        
	}
	
	public void emptyList(){
		// Clears in place because the adapter wraps this same list object.
		coupons.clear();
		listAdapter.notifyDataSetChanged();
	}
	
	public void showProgress(boolean show){
		if (show)
			pbLoading.setVisibility(View.VISIBLE);
		else
			pbLoading.setVisibility(View.GONE);
	}
	
	/**
	 * true makes the "No Coupons Found." label the list's empty view; false makes the spinner the
	 * empty view while a request runs.
	 */
	void setEmptyListView(boolean noresult){
		if (noresult){
			pbLoading.setVisibility(View.GONE);
			txtNoresult.setVisibility(View.VISIBLE);
			listView.setEmptyView(txtNoresult);
		
		}else{
			pbLoading.setVisibility(View.VISIBLE);
		
			txtNoresult.setVisibility(View.GONE);
			listView.setEmptyView(pbLoading);
			
		}
		
	}
	/**
	 * Makes a new adapter over the current coupons list; emptyList and onPostExecute notify this
	 * adapter, so it must wrap the same list object.
	 */
	private void fillList(){
		
		  listAdapter = 
		            new CouponListAdapter(getActivity(), coupons); 
		  
		  listView.setAdapter(listAdapter);
	}
	
	
	/**
	 * Reads params for the query part, so setParams must run first; the result is also kept in
	 * url_request.
	 */
	private String getUrl() {

		url_request=GenVars.serverUrl + "/coupons";
		
		url_request  +=params.getRequeststring(false);

		
		return url_request;
		
	}
	
	
	/**
	 * A start of zero marks a new search, which resets the offset field and clears the title;
	 * otherwise the field, already advanced by the scroll listener, is used as it is.
	 */
	public void downoadCoupons(int start,int limit,boolean from_scroll){
		
	  if (start==0){
		  this.start=0; 
		  ((MainActivity)getActivity()).getActionBar().setTitle("");
	  }
		setParams();
		setEmptyListView(false);
		
		// A task cancelled before it finishes gets onCancelled instead of onPostExecute, so its
		// page is never appended.
		if (downloadCouponsTask!=null){
			downloadCouponsTask.cancel(true);
		}
		downloadCouponsTask = new DownloadCouponsTask(from_scroll);
		
		downloadCouponsTask.execute(getUrl());
		

	}
	
	/**
	 * Runs on the background thread. It parses into the task's page, which onPostExecute adds to
	 * coupons, and stores the server's total, which the scroll listener compares against.
	 */
	protected  void parseJson(InputStream inputStream, List<CouponsSearch_Result> page){
				
		if (coupons==null) 
			coupons=new ArrayList<CouponsSearch_Result>();
		
	    JSParserCoupons jsparserCoupons= new JSParserCoupons();
		// count_coupons is assigned only after a successful read, so on IOException it keeps its
		// previous value.
		try {
			   
				  jsparserCoupons.readJsonStream(inputStream,page);	
				  count_coupons =jsparserCoupons.count;
			
		} catch (IOException e) {
			
			Log.e("GD", "ERROR DOWNLOAD JSON:");
			
			e.printStackTrace();
		}  
			
	}
	
	
    /**
     * Holds its own page list, and from_scroll decides whether a failure takes the offset back.
     */
    private class DownloadCouponsTask extends AsyncTask<String, Integer, Integer> {
    	boolean from_scroll;
    	// Set when the request fails, so no page came.
    	boolean failed;
    	List<CouponsSearch_Result> page = new ArrayList<CouponsSearch_Result>();
    	
    	public DownloadCouponsTask(boolean from_scroll) {
			this.from_scroll = from_scroll;
		}

    	@Override
	     protected Integer doInBackground(String... urls) {
    		sendRequest( urls[0]);
	         // The result value is not read; the outcome travels through page and failed.
	         return 0;
	     }
		
	     protected void sendRequest(String urlString) {	
	    	
	    	 // Cancellation is checked before connecting and again after the stream opens, so a
	    	 // cancelled task parses no page.
	    	 if(isCancelled()){
	    	        return ;
	    	    }
	    	 
	    	 	HttpURLConnection connection=null;  
	 
	    	 try{
	                URL url = new URL(urlString);
	                connection = (HttpURLConnection) url.openConnection();
	               
	                
	                // A connect that takes longer than 5000 ms raises SocketTimeoutException,
	                // which marks the task failed.
	                connection.setConnectTimeout(5000);
	                connection.setRequestMethod("GET");
	                // For an HTTP error status this throws an IOException, which marks the task
	                // failed.
	                InputStream  inputStream = connection.getInputStream();
	                 
	                if(isCancelled()){
		    	        return ;
		    	    }
	                if (inputStream!=null)
	                	parseJson(inputStream, page);
	         }
	                 
	            catch(SocketTimeoutException e){
	            	 failed = true;
	            	 Log.e("GD", "ERROR HTTP:SOCKET" + e.getMessage()); 
	            }
	            catch(IOException e){
	            	 failed = true;
	            	 Log.e("GD", "ERROR HTTP:" +e.getMessage()); 	            	  
	            }
	            finally{
	                connection.disconnect();
	            }
	    }
	     
	     @Override
	     protected void onPostExecute(Integer result) {
	    	  // Appended before the checks below so that listAdapter.isEmpty includes this page;
	    	  // after a failure page is empty.
	    	  coupons.addAll(page);
	    
	    	  // Clearing bottom_reached re-arms the scroll listener for the next page.
	    	  bottom_reached=false;
	    	  progress_bottom.setVisibility(View.GONE);
	    	  listAdapter.notifyDataSetChanged();
	    	 
	        if (!isCancelled()){
	        	// A failed page is asked for again on the next scroll.
	        	if (failed){
	        		// For example, start went from 10 to 20 for the third page; a failure returns
	        		// it to 10, so the next scroll asks for 20 again. A first-page request is not
	        		// rolled back.
	        		if (from_scroll)
	        			start -=LIMIT;
	        		Toast.makeText(getActivity(), "An error has occured. Please check the network settings.", Toast.LENGTH_LONG).show();
	        	}
	        	if (listAdapter.isEmpty()){
		        	setEmptyListView(true);
		        	// An empty result prompts for a city/zip, since the location may be the cause; a
		        	// failed request does not.
		        	if (!failed)
		        		showCityZipInput(getActivity());
		        }else{
		        	setEmptyListView(false);
		        	// start is zero only for the first page of a search, so notifications are sent
		        	// once per search, not once per page.
		        	if (start==0){
		        		sendNotification();
		        	}
		        }
	        	
	        
	        	 // getActivity returns null if the fragment detached while the request ran.
	        	 MainActivity m=(MainActivity)getActivity();
	 	        if (m!=null){
	 	        	m.setMainTitle();
	 	        }
	     }
	    
	     }
	     
	     @Override
	    protected void onCancelled(Integer result) {
	    	
	    }
	}
	
	private void onClickItemListView(){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> myAdapter, View myView,
					int myItemInt, long mylng) {
							        		
				CouponToSingleUpdater upd=new CouponToSingleUpdater();
				// The tapped coupon and the host MainActivity go to CouponToSingleUpdater.
				upd.execute((MainActivity)getActivity(),listAdapter.getItem(myItemInt));
				
			}
		});
	}
	/**
	 * Cancels every notification ID recorded in GenVars, then empties that list and
	 * NotifCouponDetailActivity's coupon map. The two try blocks are separate, so a failure while
	 * cancelling still lets the ID list be cleared. With no IDs it returns before clearing the
	 * map.
	 */
	private void clearNotifs(){
		try{
		
			if (GenVars.notificationIDs==null || GenVars.notificationIDs.size()==0)
				return;
				
			if (notificationManager==null)
				notificationManager = (NotificationManager)getActivity().getSystemService(Activity.NOTIFICATION_SERVICE);
			
			for (int i=0;i<GenVars.notificationIDs.size();i++){
				
				int notif_id=GenVars.notificationIDs.get(i);
				if (notificationManager!=null)
					notificationManager.cancel(notif_id);
				
			}
		}catch (Exception ex){
			Log.e("GD","1 "+ex.getLocalizedMessage());
		}
		try{
			
			GenVars.notificationIDs.clear();
			
		}catch (Exception ex){
			Log.e("GD","2 "+ex.getLocalizedMessage());
		}
		
		NotifCouponDetailActivity.hash_coupons.clear();
		
	}
	/**
	 * Fetches up to N coupons through NotifSingleCouponGetter, where N is parsed from the
	 * notifications preference and a non-numeric value leaves it at 0. For example, "3" with 10
	 * coupons fetches coupons 0 to 2, and "3" with 2 coupons stops after 2. Nothing is fetched
	 * unless GenVars.zip is set, and that zip is then saved as old_zip.
	 */
	private void sendNotification(){
		
		clearNotifs();
		
		 int notifications=0;
		 try{
			 
			notifications= Integer.parseInt(GenVars.preferences.notifications);
		 }catch (Exception ex){}
		  
		  if (GenVars.zip!=null){
			  		  
				  for (int i=0;i<notifications;i++){
					  
					  if (i>=coupons.size())
						  break;
					  
					  CouponsSearch_Result coupon=coupons.get(i);
					  
					  if (getActivity()==null)
						  return;
					  
					  NotifSingleCouponGetter couponGetter=new NotifSingleCouponGetter(coupon.id,getActivity());
					  couponGetter.downoadCoupon();
			  }
				  
			 GenVars.old_zip=GenVars.zip;
		  }
	}
	
    private void setListScrollListener(){
    	  listView.setOnScrollListener(new AbsListView.OnScrollListener() {
    	    
    	        // Set only by a touch scroll, so onScroll calls that layout makes on a short list
    	        // load no pages.
    	        boolean user_scrolled;
    	 
    		    @Override
    		    public void onScrollStateChanged(AbsListView view, int scrollState) {
    		        if (scrollState == SCROLL_STATE_TOUCH_SCROLL){
    		           user_scrolled = true;  
    		        }
    		        
    		    }
        	
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
        		int visibleItemCount, int totalItemCount) {
	            // load the next page once the end of the list is visible after a user scroll
	            if (visibleItemCount + 0== totalItemCount-firstVisibleItem+0  && user_scrolled && !bottom_reached ) {
	            	
	            	user_scrolled=false;
	            	
	            	bottom_reached=true;
	            	
	            	// Advanced before the total check. With count_coupons 25, start goes 0, 10,
	            	// 20, and the next bottom reach makes it 30, which is at least 25, so no
	            	// request is sent.
	            	start +=LIMIT;
	            	
	            	if (start!=0 && start>=count_coupons){
	            		
							  Log.e("GD","count_coupons="+count_coupons);
		        	    	progress_bottom.setVisibility(View.GONE);
	            		
	            	}else{
	            		progress_bottom.setVisibility(View.VISIBLE);
	            		downoadCoupons(start,LIMIT,true);
	            	}
		        	
	            }
        }
        });
    }
	
}
