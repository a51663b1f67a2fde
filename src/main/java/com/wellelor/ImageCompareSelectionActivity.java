/*
 * Lists every image from all checkups of the current wound in a grid and lets the user pick
 * exactly two of them to compare. setup gathers the images checkup by checkup and hands the list
 * to ImageAdapter, whose click handler keeps the shared selection list at no more than two
 * entries. The compare button is enabled only while two images are selected, and the order in
 * which they were picked decides which image is first. compareImages then starts
 * ImageCompareActivity with both ids and both ssids.
 */
package com.wellelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

public class ImageCompareSelectionActivity extends BaseActivity {

	private ImageDatabaseHandler imageDB;
	private CheckupDatabaseHandler checkupDB;
	private ArrayList<Image> imagesList;
	
	/**
	 * Holds the tapped images in the order they were picked; compareImages reads positions 0 and
	 * 1, so it must only run while the size is 2.
	 */
	ArrayList<Image> selection; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_compare_selection);
		setup();
	}
	
	private void setup() {
		imageDB = ImageDatabaseHandler.getInstance(this);
		checkupDB = CheckupDatabaseHandler.getInstance(this);
		selection = new ArrayList<Image>();
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle("");
		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		Wound currentWound = PageChangeClickListener.Current.getWound(this);
		
		List<Checkup> checkupList = checkupDB.getCheckupList(currentWound);
		
		imagesList = new ArrayList<Image>();
		for(Checkup checkup : checkupList) {
			List<Image> images = imageDB.getImageListAll(checkup);
			imagesList.addAll(images);
		}
		
		ImageAdapter adapter = new ImageAdapter(imagesList);
		GridView imageGridView = (GridView) findViewById(R.id.image_compare_grid_view);
		
		imageGridView.setAdapter(adapter);
		
		Button compareButton = (Button) findViewById(R.id.compareButton);
		// Starts disabled because the selection begins empty.
		compareButton.setEnabled(false);
		compareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				compareImages();
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
		}
		return true;
	}
	
	private void enableCompareButton(boolean enabled) {
		Button compareButton = (Button) findViewById(R.id.compareButton);
		compareButton.setEnabled(enabled);
	}
	
	private void compareImages() {
		Intent intent = new Intent(this, ImageCompareActivity.class);
		Image firstImage = selection.get(0);
		Image secondImage = selection.get(1);
		intent.putExtra(ImageCompareActivity.IMAGE_1_ID_EXTRA_KEY, firstImage.getId());
		intent.putExtra(ImageCompareActivity.IMAGE_2_ID_EXTRA_KEY, secondImage.getId());
		intent.putExtra(ImageCompareActivity.IMAGE_1_SSID_EXTRA_KEY, firstImage.getSsid());
		intent.putExtra(ImageCompareActivity.IMAGE_2_SSID_EXTRA_KEY, secondImage.getSsid());
		startActivity(intent);
	}
	
	class ImageAdapter extends BaseAdapter {

		private ArrayList<Image> imageList;
		public ImageAdapter(ArrayList<Image> imageList) {
			this.imageList = imageList;
		}
		
		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public Object getItem(int index) {
			return imageList.get(index);
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Recycled views keep their ViewHolder in the tag, so a TextView is only looked up
			// when a new row is inflated.
			if(convertView == null ) {
				convertView = (View) getLayoutInflater().inflate(R.layout.list_item_quicksnap, null);
				ViewHolder holder =	new ViewHolder();
				holder.imageView = (TextView)convertView.findViewById(R.id.view);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder)convertView.getTag();
			
			final Image image = (Image)imageList.get(position);
			
			if(image.getThumbnail() != null && image.getThumbnail().length > 0 ) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(image.getThumbnail(), 0,
						image.getThumbnail().length);
				BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
				holder.imageView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			}
			else if(image.getThumbnail() == null || image.getThumbnail().length == 0 ) {
				// Only text_margin is doubled, because the cast binds tighter than the
				// multiplication. This gives an image-less cell roughly the height of one with a
				// thumbnail, and any compound drawable left from a recycled row is cleared.
				int height =  (int) getResources().getDimension(R.dimen.thumbnail_size)
						+ (int) getResources().getDimension(R.dimen.size_text)
						+ (int) getResources().getDimension(R.dimen.text_margin) * 2;
				holder.imageView.setHeight(height);
				holder.imageView.setCompoundDrawables(null, null, null, null);
			}
			int padding =  (int) getResources().getDimension(R.dimen.text_margin);
			holder.imageView.setPadding(padding, padding, padding, padding);
			holder.imageView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			holder.imageView.setText(DateUtil.getDate(image));
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// contains and remove use Image.equals, so picking the same image twice
					// toggles it rather than adding a duplicate.
					if(selection.contains(image)) {
						selection.remove(image);
						// Redraws all cells so the highlight follows the selection change.
						notifyDataSetChanged();
						invalidateOptionsMenu();
						if(selection.size() <= 1) {
							enableCompareButton(false);
						}
					}
					else if(!selection.contains(image)
							&& selection.size() <= 1) {
						selection.add(image);
						notifyDataSetChanged();
						invalidateOptionsMenu();
						if(selection.size() == 2) {
							enableCompareButton(true);
						}
					}
				}
			});
			
			// Highlight is set on every bind, not only on click, so a recycled view never keeps a
			// previous row's selection style.
			if(!selection.contains(image)) {
				holder.imageView.setBackgroundColor(Color.TRANSPARENT);
				holder.imageView.setTextColor(Color.BLACK);
			}
			else {
				holder.imageView.setBackgroundResource(R.drawable.border_selected_image_ab_compare);
				holder.imageView.setTextColor(Color.WHITE);
			}
				

			return convertView;
		}
		private class ViewHolder {
			protected TextView imageView;
		}
		
	}
}
