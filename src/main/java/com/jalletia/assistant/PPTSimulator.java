/*
 * Mirrors a slide show that runs on another device and is driven through the active Assistant. The
 * play button sends a play message and shows a spinner. Incoming picture messages carry a
 * four-byte position followed by image bytes; they are appended to a slide list that the gallery's
 * ImageAdapter shares along with a thumbnail cache. Slide-number replies pick the image shown in
 * the main view. Clicks on the page buttons or on gallery items send navigation messages back. The
 * play state decides whether pictures are stored and which buttons refreshUI shows.
 */
package com.jalletia.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalletia.assistant.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class PPTSimulator implements IMouseActionEventNotify{
	/**
	 * Starts as Unknow; only Playing lets onRecvPPTSlidePicture store pictures, and refreshUI uses
	 * it to choose which buttons to show.
	 */
	private PPTState mPPTState  = PPTState.Unknow;
	/**
	 * Holds images in arrival order, so index i holds slide i+1; the same list object is handed to
	 * ImageAdapter, so it is cleared in place and never replaced.
	 */
	private ArrayList<byte[]> mPPTSlidePictureList = null;
	/**
	 * Keyed by gallery position and pruned by releaseBitmap to the visible range plus a margin.
	 */
	private SparseArray<Bitmap>  mGalleryImageCache = null;//thumbnails cache
	private ImageView mCurrentSlideView = null;
	private ImageAdapter mImageAdapt = null;
	private Gallery mPreviewGallery = null;
	private Activity mActivity = null;
	private View  mPreviousButton = null;
	private View  mNextButton = null;
	private ImageButton mPlayButton = null;
	private ImageButton mCloseButton = null;
	
	/**
	 * Kept so refreshUI can restore the gallery selection after views are rebound.
	 */
	private int   mGallerySelectionPos = 0;
	 // ProgressDialog instance
	ProgressDialog mLoadingPrompt = null;
	/**
	 * The last kept-key range for each orientation; a thumbnail survives pruning while its key is
	 * in either array, so rotating does not drop what the other layout kept.
	 */
	private int[] mRemainKeys_Landscape = null;
	private int[] mRemainKeys_Portrait = null;
	/**
	 * The bitmap now shown in the slide view; it is recycled when a new image replaces it.
	 */
	private Bitmap mLastSlideBitmap = null;
 
	/**
	 * bind must run before initPPTData, which uses the gallery and activity stored by bind.
	 */
	public PPTSimulator(ImageButton playButton, ImageButton closeButton, View previousButton, View nextButton, ImageView currentSlideView, Gallery previewGallery, Activity activity){
		bind(playButton, closeButton, previousButton, nextButton, currentSlideView, previewGallery, activity);
		initPPTData();
		mPlayButton.setVisibility(View.VISIBLE);
		mCloseButton.setVisibility(View.INVISIBLE);
		mPreviousButton.setVisibility(View.INVISIBLE);
		mNextButton.setVisibility(View.INVISIBLE);
	}
	
	
	/**
	 * Can be called again with new views; it swaps the view references and attaches fresh
	 * listeners while the slide list, cache and state stay as they are.
	 */
	public void bind(ImageButton playButton, ImageButton closeButton, View previousButton, View nextButton, ImageView currentSlideView, Gallery previewGallery, Activity activity){
		mCurrentSlideView = currentSlideView;
		mPreviewGallery = previewGallery;
		mActivity = activity;
		
		mPreviousButton = previousButton;
        mNextButton = nextButton;
        mPlayButton = playButton;
        mCloseButton = closeButton;
		
		 
        setPlayButtonFunc(playButton );
        setCloseButtonFunc(closeButton );
        setPreviousPageButtonFunc(previousButton);
        setNextPageButtonFunc(nextButton);
        setPreviewSlideControlFunc(previewGallery);
		
	}
	
	/**
	 * Clears the list and cache in place so the adapter keeps seeing the same objects; the adapter
	 * is created and attached only on the first call.
	 */
	private void initPPTData(){
		if (mPPTSlidePictureList == null)
			mPPTSlidePictureList = new ArrayList<byte[]>();
		else
			mPPTSlidePictureList.clear();
		
		if (mGalleryImageCache == null)
			mGalleryImageCache = new SparseArray<Bitmap>();
		else
			mGalleryImageCache.clear();
		  
		if (mImageAdapt==null){
			mImageAdapt = new ImageAdapter(mActivity, mPPTSlidePictureList, mGalleryImageCache);
			mPreviewGallery.setAdapter(mImageAdapt);
		} else {
			mImageAdapt.notifyDataSetChanged();
		}
		setCurrentSlideImage(mCurrentSlideView, null);
		
	}
	
	/**
	 * Re-attaches the adapter to a possibly newly bound gallery. The current bitmap is re-encoded
	 * to JPEG at quality 100 first because setCurrentSlideImage takes bytes and recycles
	 * mLastSlideBitmap once the new copy is decoded.
	 */
	public void refreshUI(){
		if (mImageAdapt!=null){
			mPreviewGallery.setAdapter(mImageAdapt);
			mPreviewGallery.setSelection(mGallerySelectionPos);
			mImageAdapt.notifyDataSetChanged();
		}
		if (mLastSlideBitmap!=null){
			ByteArrayOutputStream  out = new ByteArrayOutputStream ();
			mLastSlideBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			byte[] img = out.toByteArray();
			setCurrentSlideImage(mCurrentSlideView, img);
		} else  
			setCurrentSlideImage(mCurrentSlideView, null);

		if (mPPTState==PPTState.Playing) {
			mPlayButton.setVisibility(View.GONE);
			mCloseButton.setVisibility(View.VISIBLE);
			mPreviousButton.setVisibility(View.VISIBLE);
			mNextButton.setVisibility(View.VISIBLE);
		} else {
			mPlayButton.setVisibility(View.VISIBLE);
			mCloseButton.setVisibility(View.INVISIBLE);
			mPreviousButton.setVisibility(View.INVISIBLE );
			mNextButton.setVisibility(View.INVISIBLE);
		}
	}
	
	private void showLoadingPPTProgress(){

		mLoadingPrompt = new ProgressDialog(mActivity);
		// Set progress dialog style spinner
		mLoadingPrompt.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Set the dialog title
		mLoadingPrompt.setTitle("播放PPT");
		// Set the dialog message
		mLoadingPrompt.setMessage("准备播放中，请稍等");

		mLoadingPrompt.show();
	}
	private void stopLoadingPPTProgress(){
		if (mLoadingPrompt != null){
			mLoadingPrompt.dismiss();
			mLoadingPrompt = null;
		}
	}
	
	/**
	 * The spinner stays up until slide position 1 arrives or an error message arrives; the page
	 * buttons stay hidden until an image is set.
	 */
	private void playPPT(){
		mPPTState = PPTState.Playing;
		mPlayButton.setVisibility(View.GONE);
		mCloseButton.setVisibility(View.VISIBLE);
		Assistant ass = Assistant.getActiveAssistant();
		ass.sendPlayPPTMsg();
		showLoadingPPTProgress();
	}
	
	/**
	 * State becomes Stopped before the data is cleared, so pictures that arrive afterwards are
	 * ignored.
	 */
	private void stopPPT(){
		mPPTState = PPTState.Stopped;
		initPPTData();
		mPlayButton.setVisibility(View.VISIBLE);
		mCloseButton.setVisibility(View.GONE);
		mPreviousButton.setVisibility(View.INVISIBLE);
		mNextButton.setVisibility(View.INVISIBLE);
		
		Assistant ass = Assistant.getActiveAssistant();
		ass.sendStopPPTMsg();
	}
	
	/**
	 * Dismisses the spinner; leaving the dialog by either route calls stopPPT, which resets the
	 * list and buttons.
	 */
	public void onRecvPPTPlayError(){
		stopLoadingPPTProgress();
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);  
		builder.setTitle("不能播放PPT");  
		builder.setMessage("请先打开一个PPT,然后点击播放(若PPT受保护，点击左上角继续编辑或点击提示语选择仍然编辑，即可播放)。");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				stopPPT();
			}  
		});  
		// Dismissing the dialog with Back or an outside touch stops the show as well.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				stopPPT();
			}
		});
		AlertDialog TipsDialog = builder.create(); 
		TipsDialog.show();
	}
	
	/**
	 * The body is a 1-based slide number as decimal text. For example, "3" with five stored
	 * pictures shows index 2 and selects gallery item 2. If fewer pictures are stored, nothing
	 * changes. A parse failure, or a value of 0 that makes get(-1) throw, is only logged.
	 */
	public void onRecvPPTCurrentSlideNumber(byte[] msgbody){
		try {
			String s = new String(msgbody);
			int currentSlideNum = Integer.parseInt(s);
			
			if (mPPTSlidePictureList.size()>=currentSlideNum){
				byte[] img = mPPTSlidePictureList.get(currentSlideNum-1);
				setCurrentSlideImage(mCurrentSlideView, img);
				if (mPreviewGallery.getCount()>=currentSlideNum){
					Log.i("gallery set selection", "Begin");
					mPreviewGallery.setSelection(currentSlideNum-1);
					Log.i("gallery set selection", "End");
				}
				
			}
			
			
		} catch (Exception eX){
			LogUtil.LogException("onRecvPPTCurrentSlideNumber", eX);
		}
	}
	
	// reads the first four bytes as a big-endian number
	private int byteArrayToInt(byte[] arr){
		// For example, bytes 0,0,0,5 give 5, and 0,0,1,2 give 1*256+2 = 258.
		int v = 0;
		for (int i=0; i<4; i++){
			v = v*256 + arr[i];
		}
		return v;
	}
	
	/**
	 * The message is a four-byte position followed by the image bytes. The position only closes
	 * the spinner and gates the first picture. Each picture is appended at the end of the list,
	 * not stored at its position. A body shorter than four bytes throws in arraycopy and is
	 * logged.
	 */
	public void onRecvPPTSlidePicture(byte[] msgbody){
		try {
			Log.i("onRecvPPT", "receive one ppt slide picture");
			
			if (msgbody!=null && mPPTState==PPTState.Playing){
				byte[] msgPos = new byte[4];
				System.arraycopy(msgbody, 0, msgPos, 0, 4);
				
				int pos = byteArrayToInt(msgPos);
				if (pos==1)
					stopLoadingPPTProgress();
				
				// While the list is empty, only position 1 is accepted, so index 0 always holds
				// slide 1.
				if (mPPTSlidePictureList.size() == 0) {
					if (pos != 1) { //slides are only accepted after the first one has arrived
						return;
					}
				}
				byte[] img = new byte[msgbody.length-4];
				System.arraycopy(msgbody, 4, img, 0, img.length);
				mPPTSlidePictureList.add(img);
				if (mImageAdapt!=null)
					mImageAdapt.notifyDataSetChanged();
				Log.i("onRecvPPT", "picture count:" + String.valueOf(mPPTSlidePictureList.size()));
				
				// Only the very first stored picture is shown automatically; later slides appear
				// through slide-number replies or gallery clicks.
				if (mPPTSlidePictureList.size()==1){
					Log.i("onRecvPPT", "Receive first picture");
					setCurrentSlideImage(mCurrentSlideView, img);
				}
			}
		}catch (Exception eX){
			LogUtil.LogException("ppt.onRecvPPTSlidePicture", eX);
		}
	}
	
	private void setPlayButtonFunc(ImageButton btn){
		btn.setOnClickListener(new View.OnClickListener() {//相应按钮的某些事件

			public void onClick(View v) {
				try {
					playPPT();
				} catch (Exception eX) {
					LogUtil.LogException("play ppt on click", eX);
				}
			}
		});
	}

	private void setCloseButtonFunc(ImageButton btn){
		btn.setOnClickListener(new View.OnClickListener() {//相应按钮的某些事件

			public void onClick(View v) {
				try {
					stopPPT();
				} catch (Exception eX) {
					LogUtil.LogException("play ppt on click", eX);
				}
			}
		});
	}
	
	private void setPreviousPageButtonFunc(View btn){
		btn.setOnClickListener(new View.OnClickListener() {//相应按钮的某些事件

			public void onClick(View v) {
				try {
					Assistant ass = Assistant.getActiveAssistant();
					ass.sendGotoPPTPreviousPageMsg();
				}catch (Exception eX){
					LogUtil.LogException("ppt.preious page", eX);
				}
			}
		});
	}
	
	private void setNextPageButtonFunc(View btn){
		btn.setOnClickListener(new View.OnClickListener() {//相应按钮的某些事件

			public void onClick(View v) {
				try {
					Assistant ass = Assistant.getActiveAssistant();
					ass.sendGotoPPTNextPageMsg();
				}catch (Exception eX){
					LogUtil.LogException("ppt.next page", eX);
				}
			}
		});
	}

	@Override
	public void onClick() {
		try {
			Thread.sleep(100);
			Assistant ass = Assistant.getActiveAssistant();
			ass.sendRequestPPTCurrentSlideNumMsg();
		} catch (Exception eX) {
			LogUtil.LogException("ppt.next page", eX);
		}
	}
	
	private String getScreenOrientation(){
		Configuration config = mActivity.getResources().getConfiguration();
		return config.orientation == Configuration.ORIENTATION_LANDSCAPE? "横屏": "竖屏";
	}
	
	private void setPreviewSlideControlFunc(final Gallery gallery){
		gallery.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				try{
					// Each selection change prunes thumbnails outside the visible range plus three
					// on each side.
					mGallerySelectionPos = position;
					int beginPos = gallery.getFirstVisiblePosition();
					int endPos = gallery.getLastVisiblePosition();
					
					int[] remainKeys = getRemainArray(beginPos, endPos);
					releaseBitmap(mGalleryImageCache, remainKeys);
					
					Log.i("gallery on Item Selected " + getScreenOrientation(), String.valueOf(position));
				} catch (Exception eX){
					LogUtil.LogException("gallery.onItemSelected", eX);
				}
				
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		gallery.setOnItemClickListener(new Gallery.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Gallery positions are 0-based and slide numbers 1-based; the local view
					// updates at once, before the goto message is sent.
					if (mPPTSlidePictureList.size() > position) {
						int currentSlideNum = position+1;
						byte[] img = mPPTSlidePictureList.get(currentSlideNum-1);
						setCurrentSlideImage(mCurrentSlideView, img);
						Assistant ass = Assistant.getActiveAssistant();
						ass.sendGotoPPTSlideMsg(currentSlideNum);
					}
				} catch (Exception eX){
					LogUtil.LogException("ppt.onSlideItemClick", eX);
				}
			}
			
		});
	}
	
	// visible positions plus three on each side
	private int[] getRemainArray(int beginPos, int endPos){
		 
		// For example, begin 2 and end 4 give an array of 3+6 = 9 keys, from -1 to 7.
		if (endPos<beginPos)
		{
			int temp = beginPos;
			beginPos = endPos;
			endPos = temp;
		}
		
		int[] remainKeys = new int[endPos-beginPos+1 + 6];
		int firstPos = beginPos - 3;
		int lastPos = endPos + 3;
		for (int i=firstPos; i<=lastPos; i++){
			remainKeys[i-firstPos] = i;
		}
		
		return remainKeys;
	}
	
	private boolean isLandscapeScreen(){
		Configuration config = mActivity.getResources().getConfiguration();
		return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * Stores the keys for the current orientation, then drops every cached entry that is in
	 * neither orientation's range.
	 */
	private void releaseBitmap(SparseArray<Bitmap> map, int[] remainKeys){
		if (isLandscapeScreen())
			mRemainKeys_Landscape = remainKeys;
		else
			mRemainKeys_Portrait = remainKeys;
		
		// Keys are collected first because deleting while walking by index would shift the later
		// indices.
		ArrayList<Integer> removeList = new ArrayList<Integer>();
		for (int i=0; i<map.size(); i++)
		{
			int key = map.keyAt(i);
			if (!isIn(mRemainKeys_Landscape, key) && !isIn(mRemainKeys_Portrait, key)){
				removeList.add(key);
			}
		}
		for (int key:removeList){
			Bitmap bm = map.get(key);
			map.delete(key);
			bm.recycle();
		}
	}
	
	private boolean isIn(int[] arr, int v){
		if (arr!=null){
			for(int i=0; i<arr.length; i++){
				if (arr[i] == v)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * A null image, or bytes that fail to decode, leave bm null, which clears the view and hides
	 * the page buttons. The old bitmap is recycled only after the view has switched to the new
	 * one.
	 */
	private void setCurrentSlideImageUI(ImageView view, byte[] img){
		Bitmap bm = null;
		if (img != null)
			bm = BitmapFactory.decodeByteArray(img, 0 , img.length);
		view.setImageBitmap(bm);
		if (mLastSlideBitmap!=null){
			mLastSlideBitmap.recycle();
			mLastSlideBitmap = null;
		}
		
		mLastSlideBitmap = bm;
		if (bm==null){
			mPreviousButton.setVisibility(View.INVISIBLE);
			mNextButton.setVisibility(View.INVISIBLE);
		} else {
			// center the page buttons vertically on the slide view
			RelativeLayout.LayoutParams vLayout = (RelativeLayout.LayoutParams)view.getLayoutParams();
			// For example, topMargin 10, top 50, view height 400 and button height 80 give 60 +
			// 320/2 = 220 as the button's top margin.
			int vTopMargin = vLayout.topMargin+ view.getTop();
			int  height = view.getHeight() - mPreviousButton.getHeight();
			
			RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams)mPreviousButton.getLayoutParams();
			p1.topMargin = vTopMargin + height/2;
			mPreviousButton.setLayoutParams(p1);
			mPreviousButton.setVisibility(View.VISIBLE);
			
			height = view.getHeight() - mNextButton.getHeight();
			
			RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams)mNextButton.getLayoutParams();
			p2.topMargin = vTopMargin + height/2;
			mNextButton.setLayoutParams(p2);
			mNextButton.setVisibility(View.VISIBLE);
		}
	}
	 
	private void setCurrentSlideImage(final ImageView view, final byte[] img){
		// Posted straight to the UI thread (or run at once when called there), so images are set in
		// the order of the calls.
		mActivity.runOnUiThread(new Runnable() {
			// Exceptions thrown while setting the image are logged and are not passed back to the
			// caller.
			public void run() {
				try{

					setCurrentSlideImageUI(view, img);
			
				} catch(Exception e){
					Log.i("setCurrentSlideImageUI", e.getMessage());
				}
			}

		});
	}
	
	

}
