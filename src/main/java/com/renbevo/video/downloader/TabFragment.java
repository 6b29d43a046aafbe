/*
 * Runs a video search from the action-bar SearchView and shows the results in a paged grid with
 * native ads mixed in. A submitted query resets the paging fields, builds a WebSearchUtils for it
 * and starts a LoadingPages task. The task fetches entries in the background. Its onPostExecute
 * either builds the adapter chain on the first page or appends to the existing adapter. The grid's
 * scroll listener starts the next LoadingPages when the user nears the end, gated by mLoading and
 * mLastPage. Tapping a non-ad cell opens SearchDialogActivity for that video.
 */
package com.renbevo.video.downloader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubNativeAdRenderer;
import com.mopub.nativeads.ViewBinder;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.renbevo.video.downloader.commons.AppFactory;
import com.renbevo.video.downloader.commons.MediaFile;
import com.renbevo.video.downloader.commons.WebSearchUtils;
import com.renbevo.video.downloader.webs.NetworkHandler;

import java.util.ArrayList;
import java.util.Random;

public class TabFragment extends Fragment {

	/**
	 * Static, so it outlives the fragment instance; onPrepareOptionsMenu writes it back into the
	 * SearchView once a search task exists.
	 */
	private static String searchQuery = null;
	private static String NATIVE_AD="YOUR_MOPUB_NATIVE_AD_UNIT_ID";
	/**
	 * Set true by the first showRateDialogAlert call; onCreate resets it for each new fragment.
	 */
	private static boolean rate=false;
	private MoPubAdAdapter mAdAdapter;
	private WebSearchUtils parser ;
	private LoadingPages searchAsync;
	private GridView gridView;
	/**
	 * totalItemCount seen by onScroll counts ad rows too, because the grid's adapter wraps
	 * MoPubAdAdapter; mPreviousTotal is the last such count.
	 */
	private int mVisibleThreshold = 6,mCurrentPage = 0,
			mPreviousTotal = 0;
	/**
	 * mLoading blocks new page loads until the grid grows or a page of at least 10 entries
	 * arrives; mLastPage stops paging for good.
	 */
	private boolean mLoading = true,mLastPage=false;
	private ViewSwitcher viewProgress;
	private View mViewBottomProgress;
	private TabAdapter adapter;
	private ActionBarActivity activity;
	private SearchView searchView;
	private TextView tvSearch;

	public static TabFragment getInstance() {
		return new TabFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		rate=false;
	}

	public void hideKeyboard(View v) {
		if (v == null || getActivity() == null)
			return;
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_tab, container,
				false);
	  
		activity = (ActionBarActivity) getActivity();
		gridView=(GridView)rootView.findViewById(R.id.gridView);
		 tvSearch=(TextView)rootView.findViewById(R.id.tvSearchText);
		viewProgress=(ViewSwitcher)rootView.findViewById(R.id.progressCenter);
		mViewBottomProgress=rootView.findViewById(R.id.linbottom);
		// Tapping the hint text expands the search field.
		tvSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(searchView!=null)
				searchView.setIconified(false);
			}
		});
		// The switcher shows whenever the grid has no items; LoadingPages shows child 1 while a
		// first page loads, and child 0 otherwise.
		gridView.setEmptyView(viewProgress);
		viewProgress.setDisplayedChild(0);				
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
		
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}		
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {		
			
				
				if (mLoading) {
					// A larger count means the previous load landed, so the gate opens. Each rise
					// bumps mCurrentPage; once it reaches 50, 50+1 > 50 sets mLastPage.
					if (totalItemCount > mPreviousTotal) {
						mLoading = false;
						mPreviousTotal = totalItemCount;
										
						mCurrentPage++;
						
						 if(mCurrentPage+1 > 50)
							mLastPage=true;
						
						
					}
				}
				// Load the next page when the end of the list comes near
				if (!mLastPage && !mLoading
						&& (totalItemCount - visibleItemCount) <= (mVisibleThreshold + firstVisibleItem)) {				
					
					// Runs with no query; doInBackground asks the same parser that search() built.
					searchAsync=new LoadingPages();
					searchAsync.execute();
					mLoading=true;
				}
			}
		});

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first keeps items inflated earlier from being duplicated.
		menu.clear();
		inflater.inflate(R.menu.menu_tab, menu);
		final MenuItem item = menu.findItem(R.id.action_search);
		if (item != null){
		  searchView = (SearchView) MenuItemCompat.getActionView(item);
		  searchView.setQueryHint("Search Video");
		  searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				
				@Override
				public boolean onQueryTextSubmit(String query) {					 
					// Returning false for a non-empty query leaves SearchView free to run its
					// default action as well; an empty query is consumed.
					boolean ret=true;    	
			    	if (query != null && query.length() > 0 ) {
			    		search(query);
						ret=false;
			    	}				
					
					return ret;
				}
				
				@Override
				public boolean onQueryTextChange(String newText) {					
					return false;
				}
			});
		  // Shows the field expanded but without focus, so the keyboard is not forced open.
		  MenuItemCompat.expandActionView(item);
		  searchView.clearFocus();
		  View v=searchView.findViewById(R.id.search_mag_icon);
		  if(v!=null){
			  v.setVisibility(View.GONE);
		  }
		 }
	}
	
	
	private void search(String query){
			
		// A null adapter marks the next load as a first page: the center progress is shown and a
		// fresh adapter is built, and paging starts over.
		adapter = null;
		mCurrentPage = 0; mPreviousTotal = 0; mLoading = true; mLastPage = false;
    	// With no adapter the empty view shows in place of old results.
    	gridView.setAdapter(null);
    	// Offline, the state is still reset, but no task runs and the grid stays empty.
    	if (!NetworkHandler.isNetworkAvailable(getActivity())){
    		Toast t = Toast.makeText(getActivity(), "Internet connection not available", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 100);
			t.show();
    	}else{
    		searchQuery = query;
    		parser = new WebSearchUtils(query);
    		 searchAsync=new LoadingPages();		
    		 searchAsync.execute(query);
    	}
	}

	@Override
	public void onDestroy() {
		// A cancelled AsyncTask skips onPostExecute, so no views are touched after destruction.
		if(searchAsync!=null && searchAsync.getStatus()!=AsyncTask.Status.FINISHED){
			searchAsync.cancel(true);
		}		
		// mAdAdapter stays null until a non-empty first page; the swallowed exception covers that
		// case.
		try{
			mAdAdapter.destroy();
		}catch(Exception e){}
		super.onDestroy();
	}
	
	public void showVideoOptions(MediaFile video){
		
		// Offline taps do nothing.
		if (NetworkHandler.isNetworkAvailable(activity)){
			 if(video!=null){
				
				Intent in = new Intent(getActivity(),SearchDialogActivity.class);
				in.putExtra("videoId", video.getYtVideoId());
				in.putExtra("duration", video.getDuration());			
				in.putExtra("title", video.getName());
				// Started through the activity, so the result with request code 100 reaches the
				// activity, not this fragment.
				activity.startActivityForResult(in, 100);
				
			 }
		}
	}
	
	/**
	 * Needs adapter already set, since MoPubAdAdapter wraps it. Server positioning decides where
	 * ad rows go, and each ad row uses item_search_sponser.
	 */
	private void adAdapter(){
    	
		  ViewBinder viewBinder = new ViewBinder.Builder(R.layout.item_search_sponser)
	                .mainImageId(R.id.native_ad_main_image)
	                .titleId(R.id.native_ad_title)	   
	                .callToActionId(R.id.native_ad_button_click)
	                .build();
		  
			final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
		   final MoPubNativeAdRenderer adRenderer = new MoPubNativeAdRenderer(viewBinder);
	 
	 
		// Set up the MoPubAdAdapter and associate it with your preconfigured ad positioning.
		   mAdAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
	 
	 
		// Register a native ad renderer with your MoPubNativeAdAdapter.
		   mAdAdapter.registerAdRenderer(adRenderer);	 
		   if(mAdAdapter!=null){
			   mAdAdapter.loadAds(NATIVE_AD);
			}
    }
	
	@Override
	public void onResume() {
		if(mAdAdapter!=null){
			mAdAdapter.loadAds(NATIVE_AD);
		}
		super.onResume();
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.action_search);
		if(item != null && item.isVisible() && searchView != null) {
			// searchAsync is non-null only after a search ran, so the query is restored only then.
			if (searchAsync !=null){
				 searchView.setQuery(searchQuery, false);
			}
		}	
	}
	
	
	/**
	 * The first call shows TabActivity's rate dialog; later calls go to AppFactory. If the host is
	 * not a TabActivity or is detached, the exception is swallowed.
	 */
	public void  showRateDialogAlert(){
		if(rate){
			AppFactory.getInstance().shouldShowAd();			
		}else{
			try{
			rate=true;
		((TabActivity)getActivity()).showRateDialog();
		}catch(Exception e){}
		}
	}

	/**
	 * One page fetch; the Uri result is always null, and the entries travel to onPostExecute in
	 * localPages.
	 */
	class LoadingPages extends AsyncTask<String, Void, Uri> {	
		
		ArrayList<MediaFile> localPages=null;

		@Override
		protected void onPreExecute() {
			// A first page uses the centre progress; later pages slide the bottom bar up from 500
			// px below over 500 ms.
			if(adapter==null){
				
				viewProgress.setVisibility(View.VISIBLE);
				viewProgress.setDisplayedChild(1);
			}else{
				
			mViewBottomProgress.setVisibility(View.VISIBLE);
			mViewBottomProgress.clearAnimation();
			ViewHelper.setTranslationY(mViewBottomProgress, 500);
	         ValueAnimator anim=ObjectAnimator.ofFloat(mViewBottomProgress, "TranslationY",
	        		 500, 0);	        		 
	          anim.setDuration(500);	    
	          anim.start();
			}
			super.onPreExecute();
		}

		@Override
		protected Uri doInBackground(final String... pParams) {
			
			try {				
				// If this throws, localPages keeps its null value and onPostExecute treats the
				// page as empty.
				localPages = parser.getVideoEntries();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			if(localPages==null){
				
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Uri pResult) {
			super.onPostExecute(pResult);
			// isRate, with a one-in-ten draw, decides whether the rating prompt runs.
			boolean isRate=true;
			viewProgress.setDisplayedChild(0);
			if (adapter == null) {				
				isRate=false;
				viewProgress.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
				if (localPages!=null && localPages.size() > 0) {
					
					// Chain: TabAdapter inside MoPubAdAdapter inside the swing-in animation
					// adapter, which the grid gets.
					adapter = new TabAdapter(activity,localPages);
					
					adAdapter();
					  SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mAdAdapter);
					  swingBottomInAnimationAdapter.setAbsListView(gridView);
					  swingBottomInAnimationAdapter.setInitialDelayMillis(300);
					  gridView.setAdapter(swingBottomInAnimationAdapter);
					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
						// The grid's positions count the ad rows; an ad row takes its own click.
						if (!mAdAdapter.isAd(position)) {
							// getOriginalPosition drops ad rows before the position; with one ad
							// above, grid position 5 maps to item 4.
							showVideoOptions(adapter.getItem(mAdAdapter.getOriginalPosition(position)));
						}
						}	
					});
				}else{
					// An empty first page shows the "No result found" text; adapter is null, so no
					// prompt follows.
					isRate=true;
					gridView.setVisibility(View.GONE);
					viewProgress.setVisibility(View.VISIBLE);
					tvSearch.setText("No result found");
					Toast.makeText(activity, "No result found", Toast.LENGTH_LONG).show();
				}
			} else {
				// isRate is still true here, so any appended page flips it to false. As traced, a
				// prompt can only follow a later page that brought no entries.
				if(adapter!=null && localPages != null && localPages.size()>0 && adapter.getCount()>0) {
					if(isRate){
						isRate=false;
					}else{
						isRate=true;
					}
					adapter.addAll(localPages);	
				}
			}
			
			mViewBottomProgress.clearAnimation();
			mViewBottomProgress.setVisibility(View.GONE);
			// A short page that still grew the grid is unlocked by onScroll. An empty one leaves
			// mLoading true and stops paging.
			if(localPages!=null && localPages.size()>=10){
				mLoading=false;
			}
			// Occasionally ask for a rating once results are shown
			if(adapter!=null && adapter.getCount() > 0 && isRate){
				if (new Random().nextInt(10) == 0) {
					showRateDialogAlert();
				}	
			}
		}
	}

}
