/*
 * Plain holder of public view references for a newsfeed list row: one layout container per kind of
 * entry, plus the profile photo and text views that whoever fills the row sets.
 */
package com.vallaren.views;

import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewHolder {

	
	//newsfeed_list
	public RelativeLayout photoContainer;
	public RelativeLayout videoContainer;
	public RelativeLayout offerContainer;
	public RelativeLayout checkinContainer;
	public RelativeLayout linkDetailContainer;
	public RelativeLayout linkImageDetailContainer;
	public RelativeLayout statusContainer;
	public RelativeLayout commentContainer;
	
	
	public SmartImageView userProfilePhotoView;
	public TextView nameView;
	public TextView storyView;
	public TextView messageView;
	public TextView taggedPlaceTextForPhoto;
	public TextView timeView;
	
	
	
	
	
	
}
