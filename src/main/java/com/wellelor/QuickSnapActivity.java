/*
 * Shows a grid of gallery images from a local database, refreshes it from the server, and lets the
 * user open one image in a zoomed viewer, change its type, delete images, or pick several for a
 * profile. An intent flag picks one of two modes: a normal mode with the navigation drawer and an
 * add-image menu, or an assignment mode that lists only body part images and returns the chosen
 * image's ssid as the activity result. The selection list is shared by the grid click handler, the
 * action mode callback, the adapter and the viewer. While an action mode is active, taps toggle
 * images in the selection; otherwise a tap puts one image in the selection, opens the viewer and
 * starts the action mode. Ending the action mode clears the selection and tears down the viewer,
 * and background tasks push results back through update and updateContent.
 */
package com.wellelor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.ActionMode.Callback;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.wellelor.GalleryImage.Type;

import java.util.ArrayList;
import java.util.List;

public class QuickSnapActivity extends BaseActivity {

	/**
	 * Backing list for the grid. showImageList replaces it with a new list, so the adapter and
	 * click handler must read it through this field each time.
	 */
	private List<GalleryImage> imageList;
	/**
	 * Holds the images toggled in selection mode, or the one image open in the viewer. Its size
	 * decides whether back closes the viewer and whether delete and profile are enabled.
	 */
	public ArrayList<GalleryImage> selection;
	/**
	 * Non-null only while the action mode runs; onDestroyActionMode resets it. Grid taps use it to
	 * choose between toggling a selection and opening an image.
	 */
	private ActionMode selectMenu;
	private Spinner imageTypeSelection;
	private GalleryDatabaseHandler imageDB;
	private View imageView;
	private ImageAdapter imageAdapter;
	/**
	 * Read once from the intent in onCreate; switches menus, drawer setup and which images update
	 * adds to the list.
	 */
	boolean isCameraAssignment;
	/**
	 * Is -1 when the intent has no type extra. It is passed with isCameraAssignment to every
	 * getImageList call.
	 */
	int imageType;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * The running zoom animation. Its listener clears this field on end or cancel, so
	 * showViewAnimation only cancels an animation that is still live.
	 */
	private Animator viewAnimation;
	/**
	 * Created only when a full-size image is shown. It is finished and nulled when the action mode
	 * ends or the activity stops.
	 */
	private AnnotationView annotationView;
	public final static String QUICK_SNAP_IMAGE_SSID = "com.wellelor.QuickSnap.image_ssid";

	// SELECT MODE = MULTIPLE IMAGES SELECTED MODE
	private Callback selectMenuCallback = new Callback() {

		// Rebuilds the menu from scratch on every invalidate(). The clear() call keeps the delete
		// submenu entries from piling up on repeated passes. Assignment mode shows cancel and
		// select, and normal mode shows profile and delete.
		@Override
		public boolean onPrepareActionMode( ActionMode mode, Menu menu )
		{
			//add the menu items when do the next life cycle
			menu.clear();
			final MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate( R.menu.quick_snap_context_menu, menu );

			menu.findItem( R.id.action_cancel ).setVisible( isCameraAssignment );
			menu.findItem( R.id.action_select ).setVisible( isCameraAssignment );
			menu.findItem( R.id.action_profile ).setVisible( ! isCameraAssignment );
			menu.findItem( R.id.action_delete ).setVisible( ! isCameraAssignment );

			// different Color,depends on the Delete option is Enable or not for making the better UI.
			int color = R.color.iconColorDisabled;
			// A visible progress bar means a full-size download is running. The delete entries are
			// added only when something is selected and no download is in progress; otherwise
			// delete stays disabled and tinted grey.
			if ( ( selection.size() > 0 ) && findViewById( R.id.progressBar ).getVisibility() == View.GONE ) {
				color = R.color.iconColor;
				SubMenu deleteMenu = menu.findItem( R.id.action_delete ).getSubMenu();
				deleteMenu.add( 0, R.id.action_delete_cancel, 0, android.R.string.cancel );
				deleteMenu.add( 0, R.id.action_delete_1, 0, getString( R.string.delete ) );
			}

			//enable the Delete option items when the Gallery Images is been selected.
			menu.findItem( R.id.action_profile ).setEnabled( selection.size() > 0 );
			menu.findItem( R.id.action_delete ).setEnabled( selection.size() > 0 );
			NavigationMenu.tint( menu, R.id.action_delete, color );

			return false;
		}

		// Returning true lets the action mode start; its items are filled in by
		// onPrepareActionMode.
		@Override
		public boolean onCreateActionMode( ActionMode mode, Menu menu )
		{
			return true;
		}

		// Every selectMenu.finish() ends up here, whether it comes from cancel, the drawer
		// opening, a restart or a delete. It clears the selection and profile data, drops the
		// annotation view, hides the viewer and progress views, and redraws the grid so the
		// selection borders go away.
		@Override
		public void onDestroyActionMode( ActionMode mode )
		{
			//clearing up the selection menu
			selectMenu = null;
			selection.clear();
			QuickSnapProfileView.stopShowing();

			//clearing up the image view.
			if ( annotationView != null ) {
				annotationView.finish();
			}
			annotationView = null;
			( (ViewGroup) findViewById( R.id.imageView ) ).removeAllViews();
			imageView.setVisibility( View.GONE );
			findViewById( R.id.progressBar ).setVisibility( View.GONE );
			findViewById( R.id.progressMessage ).setVisibility( View.GONE );
			imageAdapter.notifyDataSetChanged();
		}

		// Returns true only for a non-empty selection with no BODY_PART_IMAGE. For example,
		// [CLINICAL, MICROIMAGE] gives true, [CLINICAL, BODY_PART_IMAGE] gives false, and an empty
		// selection gives false.
		private boolean canAssignSelection()
		{
			boolean fbiExists = false;
			if ( selection.size() > 0 ) {
				fbiExists = true;
			}
			if ( fbiExists ) {
				for ( GalleryImage image : selection ) {
					if ( image.getImage_type() == GalleryImage.Type.BODY_PART_IMAGE ) {
						fbiExists = false;
						break;
					}
				}
			}

			return fbiExists;

		}

		@Override
		public boolean onActionItemClicked( ActionMode mode, MenuItem item ) {

			// With nothing selected every item is ignored, and the click still counts as handled.
			// This guard also makes selection.get(0) below reachable only with at least one
			// element.
			if ( selection.size() > 0 ) {
				int id = item.getItemId();
				// delete
				if ( id == R.id.action_delete_1 && findViewById( R.id.progressBar ).getVisibility() == View.GONE ) {

					// Starts one DeleteTask per selected image, each built with its own image
					// reference. Finishing the action mode then clears the selection and closes
					// the viewer.
					for ( GalleryImage image : selection ) {
						HttpRequest.connectServer( QuickSnapActivity.this, new DeleteListener( QuickSnapActivity.this, image ).new DeleteTask() );
					}
					selectMenu.finish();
				}
				// profile
				else if ( id == R.id.action_profile ) {
					if ( canAssignSelection() ) {
						// set the image data to be used by QuickSnapProfileView
						QuickSnapProfileView.setShowing( selection );

						// load the image view to ensure we have enough ammunition to attach
						if ( imageView.getVisibility() != View.VISIBLE ) {
							// Images are queued for loading only when the viewer is closed. When
							// it is open, the grid click path has already requested the open
							// image.
							ImageViewTask.reset();
							for ( GalleryImage image : selection ) {
								HttpRequest.connectServer( QuickSnapActivity.this, new ImageViewTask( QuickSnapActivity.this, swipeRefreshLayout, image ) );
							}
						}
						// ok, done, on to the patient activity screen
						final Intent intent = new Intent( QuickSnapActivity.this, PatientListActivity.class );
						startActivity( intent );
					}
					else {
						// Reached when canAssignSelection is false, meaning the selection is empty
						// or contains a body part image.
						AlertDialog.Builder builder = new AlertDialog.Builder( QuickSnapActivity.this );
						builder.setMessage( R.string.quick_snap_error_fbi );
						builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int which )
							{
								dialog.dismiss();
							}
						} );
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
				// cancel
				else if ( id == R.id.action_cancel ) {
					// Ends the action mode, then closes the activity without setting a result.
					finishActionMode();
					finish();
				}
				// select
				else if ( id == R.id.action_select ) {
					// Only the first selected image is returned. Its ssid goes under
					// QUICK_SNAP_IMAGE_SSID with RESULT_OK, and any other selected images are
					// ignored.
					GalleryImage selectedImage = selection.get( 0 );
					Intent data = new Intent();
					data.putExtra( QUICK_SNAP_IMAGE_SSID, selectedImage.getSsid() );
					setResult( Activity.RESULT_OK, data );
					finish();
				}
			}
			return true;
		}
	};

	/* Activity life cycle */
	@Override
	protected void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_quick_snap );

		// Missing extras give normal mode with imageType -1.
		isCameraAssignment = getIntent().getBooleanExtra( "com.wellelor.cameraActivity.isFBIAssignment", false );
		imageType = getIntent().getIntExtra( "com.wellelor.cameraActivity.imageType", -1 );

		// Assignment mode uses a bare toolbar with an empty title and never sets up the drawer.
		// That is why onOptionsItemSelected checks isCameraAssignment before touching menuDrawer,
		// and why onDrawerOpened only runs in normal mode.
		if ( isCameraAssignment ) {
			Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
			setTitle( "" );
			if ( toolbar != null ) {
				setSupportActionBar( toolbar );
			}
		}
		else {

			menuDrawer = NavigationMenu.setup( this );
			DrawerLayout drawer = (DrawerLayout) findViewById( R.id.drawer_layout );
			drawer.addDrawerListener( this );
		}

		// set up gallery
		this.imageDB = GalleryDatabaseHandler.getInstance( this );
		// The first list comes from the local database; the GetImagesTask at the end of onCreate
		// then asks the server for newer images.
		this.imageList = imageDB.getImageList( isCameraAssignment, imageType );

		// show add icon
		invalidateOptionsMenu();

		// Must exist before any grid tap, back press or action mode callback reads it.
		this.selection = new ArrayList<GalleryImage>();

		this.imageView = findViewById( R.id.imageViewLayout );

		// drag view to close
		imageView.setOnTouchListener(
				new OnTouchListener() {
					// x and y start at 0, and the ACTION_UP branch requires both to be above 0. An
					// up event without a recorded down is therefore not taken as a tap. The
					// threshold is set on each down.
					float x = 0, y = 0, threshold;

					@Override
					public boolean onTouch( View v, MotionEvent event ) 
					{
						// start dragging?
						if ( event.getActionMasked() == MotionEvent.ACTION_DOWN && imageView.getVisibility() == View.VISIBLE ) {
							x = event.getX();
							y = event.getY();
							// about 20dp in px
							threshold = getResources().getDisplayMetrics().density * 20;
						}
						// stop dragging?
						else if ( x > 0 && y > 0 && event.getActionMasked() == MotionEvent.ACTION_UP && imageView.getVisibility() == View.VISIBLE ) {
							// didn't move far enough, must be a click...
							if ( Math.abs( x - event.getX() ) < threshold && Math.abs( y - event.getY() ) < threshold ) {
								cancel();
								return true;
							}
						}

						// Returning false for every other event lets it continue to the viewer's
						// own handling.
						return false;
					}
				}
				);

		// refresh
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById( R.id.swipeRefreshLayout );
		swipeRefreshLayout.setOnRefreshListener(
				new OnRefreshListener() {
					@Override
					public void onRefresh() 
					{
						// Pull-to-refresh reruns the same server fetch that onCreate starts.
						HttpRequest.connectServer( QuickSnapActivity.this, new GetImagesTask( QuickSnapActivity.this ) );
					}
				}
				);

		// assign images to grid, for tileing
		imageAdapter = new ImageAdapter();
		GridView gridView = (GridView) findViewById( R.id.gridview );
		gridView.setAdapter( imageAdapter );

		// When an image is clicked
		gridView.setOnItemClickListener(
				new OnItemClickListener() {
					@Override
					public void onItemClick( AdapterView< ? > parent, final View v, int position, long id )
					{
						// Indexes imageList directly, since the adapter's getItem always returns
						// null.
						GalleryImage listImage = imageList.get( position );
						// selecting? add to array
						if ( selectMenu != null ) {
							// Toggles membership by GalleryImage equality and sets or clears the
							// border. invalidate() reruns onPrepareActionMode, so delete and
							// profile follow the new count.
							if ( selection.contains( listImage ) ) {
								selection.remove( listImage );
								v.setBackgroundResource( 0 );
							}
							else {
								selection.add( listImage );
								v.setBackgroundResource( R.drawable.border_clinical );
							}
							selectMenu.invalidate();
						}
						// not selecting? show it
						else {
							// Re-reads the image from the database to get its current state. If it
							// is missing or marked deleted, any action mode is closed instead of
							// opening the viewer.
							final GalleryImage image = imageDB.getImage( listImage );
							if ( image == null || image.getIs_deleted() ) {
								cancel();
							}
							else {
								selection.add( image );
								setImageView( image );
								// Full-size bytes are fetched only when absent. Meanwhile
								// setImageView shows the thumbnail, and the progress bar is handed
								// to the task.
								if ( image.getFullsize() == null || image.getFullsize().length == 0 ) {
									HttpRequest.connectServer( QuickSnapActivity.this, new ImageViewTask( QuickSnapActivity.this, findViewById( R.id.progressBar ), image ) );
								}
								// Animate if a view is provided
								showViewAnimation( v );

								// Spinner positions are compared with Type ordinals, so
								// image_type_array must list the types in enum order.
								imageTypeSelection = (Spinner) findViewById( R.id.imageTypeSelection );
								final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( QuickSnapActivity.this,
										R.array.image_type_array, android.R.layout.simple_spinner_item );
								adapter.setDropDownViewResource( android.R.layout.simple_list_item_1 );
								imageTypeSelection.setOnItemSelectedListener(
										new OnItemSelectedListener() {
											@Override
											public void onItemSelected( AdapterView< ? > parent, View view, int pos, long id ) 
											{
												// setSelection with the current ordinal fires this
												// callback with an equal position, which is filtered
												// out. Opening an image therefore never changes its
												// type; only a different pick starts
												// ChangeImageTypeTask.
												if ( pos != image.getImage_type().ordinal() && pos >= 0 ) {
													changeImageType( image, pos );
												}
											}

											@Override
											public void onNothingSelected( AdapterView< ? > parent ) {}

										}
										);
								imageTypeSelection.setAdapter( adapter );		
								imageTypeSelection.setSelection( image.getImage_type().ordinal() );
								// The open viewer is itself an action mode, so closing it by back,
								// tap or drawer goes through onDestroyActionMode.
								selectMenu = startSupportActionMode( selectMenuCallback );
							}
						}
					}
				}
				);

		// get latest image list
		HttpRequest.connectServer( QuickSnapActivity.this, new GetImagesTask( QuickSnapActivity.this ) );
	}

	@Override
	public void onDrawerOpened( View drawerView )
	{
		// Opening the drawer closes any selection mode or open viewer.
		menuDrawer.onDrawerOpened( drawerView );
		if ( selectMenu != null ) {
			selectMenu.finish();
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Reloads from the database after returning, for example from the camera, and closes any
		// open viewer.
		showImageList();
		if ( selectMenu != null ) {
			selectMenu.finish();
		}
	}

	@Override
	protected void onStop() 
	{
		// Recycles the thumbnail bitmaps of visible tiles to free memory. getView decodes new
		// bitmaps when the tiles are bound again.
		super.onStop();
		GridView gridView = (GridView) findViewById( R.id.gridview );
		for ( int i = 0; i < gridView.getChildCount(); i++ ) {
			View view = gridView.getChildAt( i );
			if ( view instanceof TextView ) {
				TextView image = (TextView) view;
				for ( Drawable drawable : image.getCompoundDrawables() ) {
					if ( drawable instanceof BitmapDrawable ) {
						BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
						if ( bitmapDrawable.getBitmap() != null ) {
							bitmapDrawable.getBitmap().recycle();
						}
					}
				}
				// Resets each tile to the same empty-tile height that getView uses: thumbnail +
				// text + 2 × margin. With sizes 96, 14 and 8 that is 96 + 14 + 16 = 126 px.
				image.setHeight(
						(int) getResources().getDimension( R.dimen.thumbnail_size ) 
						+ (int) getResources().getDimension( R.dimen.size_text ) 
						+ (int) getResources().getDimension( R.dimen.text_margin ) * 2
						);
				image.setCompoundDrawables( null, null, null, null );
			}
		}
		if ( annotationView != null ) {
			annotationView.finish();
		}
		annotationView = null;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) 
	{
		getMenuInflater().inflate( R.menu.quick_snap, menu );
		// Assignment mode shows only cancel.
		if ( isCameraAssignment ) {
			menu.findItem( R.id.action_cancel ).setVisible( true );
			menu.findItem( R.id.action_select ).setVisible( false );
			menu.findItem( R.id.action_add ).setVisible( false );
		}
		else {
			menu.findItem( R.id.action_cancel ).setVisible( false );
			menu.findItem( R.id.action_select ).setVisible( true );
			menu.findItem( R.id.action_add ).setVisible( true );

			// Select is enabled only when there is at least one image. showImageList calls
			// invalidateOptionsMenu, so this check reruns after each reload.
			menu.findItem( R.id.action_select ).setEnabled( ( imageList.size() > 0 ) );
			NavigationMenu.tint( menu, R.id.action_add );
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) 
	{
		// let the nav menu try to handle it, unless we are in assigning mode
		if ( isCameraAssignment == false && menuDrawer.onOptionsItemSelected( item ) ) {
			return true;
		}

		int id = item.getItemId();

		// select images for the profile view
		if ( id == R.id.action_select && selectMenu == null ) {
			selectMenu = startSupportActionMode( selectMenuCallback );
		}
		else if ( id == R.id.action_cancel ) {
			finish(); // cancel image assignment
		}
		else if ( id == R.id.image_type_dermoscopic ) {
			// Each add-image menu id maps to one GalleryImage.Type that is passed to the camera.
			addImage( GalleryImage.Type.MICROIMAGE );
		}
		else if ( id == R.id.image_type_overview ) {
			addImage( GalleryImage.Type.CLINICAL );
		}
		else if ( id == R.id.image_type_fbi ) {
			addImage( GalleryImage.Type.BODY_PART_IMAGE );
		}

		// Every item also reaches the superclass, including ones handled above.
		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onBackPressed() 
	{
		// A non-empty selection means the viewer or selection mode is open; back closes it instead
		// of leaving the activity.
		if ( selection.size() > 0 ) {
			cancel();
		}
		else {
			super.onBackPressed();
		}
	}

	public void addImage( Type type ) 
	{
		// Dermoscopic
		if ( type == GalleryImage.Type.MICROIMAGE && ActivateSerialFragment.isActivated( this ) == false ) {
			return;
		}
		Intent intent = new Intent( QuickSnapActivity.this, CameraActivity.class );
		// The type travels as its ordinal under a key read from a string resource, with has_parent
		// set to false.
		intent.putExtra( getString( R.string.image_type ), type.ordinal() );
		intent.putExtra( getString( R.string.has_parent ), false );
		startActivity( intent );
	}

	public void changeImageType( GalleryImage image, int pos )
	{
		// The new type is the raw spinner position, which relies on the same array-to-enum order
		// as the spinner listener.
		final ChangeImageTypeTask task = new ChangeImageTypeTask( this, image, pos );
		task.execute();
	}

	public void cancel() 
	{
		// Does nothing when no action mode is running.
		if ( selectMenu != null ) selectMenu.finish();
	}

	public void showImageList() 
	{
		// Empties the old list and notifies the adapter before swapping in a new list from the
		// database. The options menu is rebuilt because the enabled state of select depends on the
		// list size.
		imageList.clear();
		imageAdapter.notifyDataSetChanged();

		imageList = imageDB.getImageList( isCameraAssignment, imageType );
		invalidateOptionsMenu();
		imageAdapter.notifyDataSetChanged();
	}
	/**
	 * Zooms the image view out from the given tile view
	 *
	 * @param view The view to start the animation from
	 */
	private void showViewAnimation( View view ) 
	{
		// Cancelling the previous zoom keeps two animator sets from driving the viewer at once.
		if ( viewAnimation != null ) {
			viewAnimation.cancel();
		}

		Rect startBounds = new Rect();
		Rect finalBounds = new Rect();
		Point globalOffset = new Point();
		// Calculate the starting and ending bounds for the zoomed-in image
		view.getGlobalVisibleRect( startBounds );
		// Both rectangles are shifted by the drawer layout's global offset, so the animation works
		// in that layout's coordinates.
		findViewById( R.id.drawer_layout ).getGlobalVisibleRect( finalBounds, globalOffset );
		startBounds.offset( -globalOffset.x, -globalOffset.y );
		finalBounds.offset( -globalOffset.x, -globalOffset.y );

		// Adjust the start bounds to be the same aspect ratio as the final
		// bounds using the "center crop" technique.
		float startScale;
		// Scales by whichever side keeps the start box inside the tile and widens the other side
		// to the screen's aspect ratio. For example, with a 200×200 tile and a 1080×1920 final
		// box, 0.5625 is not above 1, so startScale = 200/1080 ≈ 0.185. startHeight ≈ 355.6, and
		// the tile grows about 77.8 px above and below.
		if ( (float) finalBounds.width() / finalBounds.height()
				> (float) startBounds.width() / startBounds.height() ) {
			startScale = (float) startBounds.height() / finalBounds.height();
			float startWidth = startScale * finalBounds.width();
			float deltaWidth = ( startWidth - startBounds.width() ) / 2;
			startBounds.left -= deltaWidth;
			startBounds.right += deltaWidth;
		}
		else {
			startScale = (float) startBounds.width() / finalBounds.width();
			float startHeight = startScale * finalBounds.height();
			float deltaHeight = ( startHeight - startBounds.height() ) / 2;
			startBounds.top -= deltaHeight;
			startBounds.bottom += deltaHeight;
		}

		imageView.setVisibility( View.VISIBLE );
		// A top-left pivot makes the scale grow from the same corner that the X and Y animations
		// move.
		imageView.setPivotX( 0f );
		imageView.setPivotY( 0f );

		// Animate using a single AnimatorSet
		AnimatorSet set = new AnimatorSet();
		set
		.play(ObjectAnimator.ofFloat( imageView, View.X, startBounds.left, finalBounds.left ) )
		.with(ObjectAnimator.ofFloat( imageView, View.Y, startBounds.top, finalBounds.top ) )
		.with(ObjectAnimator.ofFloat( imageView, View.SCALE_X, startScale, 1f ) )
		.with(ObjectAnimator.ofFloat( imageView, View.SCALE_Y, startScale, 1f ) );
		set.setDuration( getResources().getInteger( android.R.integer.config_shortAnimTime ) );
		set.setInterpolator( new DecelerateInterpolator() );
		set.addListener(
				new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd( Animator animation ) {
						viewAnimation = null;
					}

					@Override
					public void onAnimationCancel( Animator animation ) {
						viewAnimation = null;
					}
				}
				);
		set.start();

		// Stored after start(); the listener clears it again on end or cancel.
		viewAnimation = set;
	}

	/* GUI updating */
	/** 
	 * @param image to update
	 */
	protected void update( final GalleryImage image )
	{
		// Posted to the UI thread because background tasks call this method. In assignment mode
		// only non-deleted body part images are added. Null or deleted images are removed, and in
		// normal mode every other image is added to the end of the list.
		runOnUiThread( new Runnable() {
			@Override
			public void run()
			{
				// add new FBI image to list
				if ( isCameraAssignment && image != null && ! image.getIs_deleted() && image.getImage_type() == Type.BODY_PART_IMAGE ) {
					imageList.add( image );
				}
				// remove deleted
				else if ( image == null || image.getIs_deleted() ) {
					imageList.remove( image );
				}
				else if ( ! isCameraAssignment ) {
					imageList.add( image );
				}
				imageAdapter.notifyDataSetChanged();
			}
		} );
	}

	@Override
	protected void updateContent() 
	{
		// With the viewer open, the first selected image is re-read from the database and redrawn,
		// for example once its full-size bytes arrive; otherwise the whole list is reloaded.
		if ( imageView.getVisibility() == View.VISIBLE && selection.size() > 0 ) {
			GalleryImage selected = selection.get( 0 );
			selected = imageDB.getImage( selected );
			selectMenu.invalidate();
			setImageView( selected );
		}
		else {
			showImageList();
		}
	}

	@Override
	protected void showHelp() 
	{
		// Shows selection help outside an action mode and profile help inside one. The zoom hint
		// appears only when there is at least one tile to point at.
		if ( selectMenu == null ) {
			if ( imageList.size() > 0 ) {
				GuideActivity.getHelpPrompt(
						this, getString( R.string.help_zoom ),
						0, getResources().getDimension( R.dimen.thumbnail_size ), GuideActivity.ArrowPosition.left 
						);
			}
			GuideActivity.getHelpPromptForMenu(
					this, getString( R.string.help_select ),
					findViewById( R.id.action_select ), GuideActivity.ArrowPosition.right
					);
		}
		else {
			GuideActivity.getHelpPromptForMenu(
					this, getString( R.string.help_create_profile ),
					findViewById( R.id.action_profile ), GuideActivity.ArrowPosition.right
					);
		}
		// The microscopic hint is anchored at the right edge, one camera_size above the bottom of
		// the screen.
		GuideActivity.getHelpPrompt(
				this, getString( R.string.help_microscopic ),
				getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels - getResources().getDimension( R.dimen.camera_size ), GuideActivity.ArrowPosition.right
				);	
	}
	/* Image viewer */
	public List<GalleryImage> getSelection() 
	{
		return selection;
	}
	public void setImageView( GalleryImage image ) 
	{
		// A null image leaves the viewer unchanged.
		if ( image != null ) {
			boolean hasFullImage = ( image.getFullsize() != null && image.getFullsize().length > 0 );
			// Hide the progress indicator?
			if ( hasFullImage ) {
				findViewById( R.id.progressBar ).setVisibility( View.GONE );
				findViewById( R.id.progressMessage ).setVisibility( View.GONE );
				if ( selectMenu != null ) {
					selectMenu.invalidate();
				}
			}
			// get image view
			final RelativeLayout imageLayout = (RelativeLayout) findViewById( R.id.imageView );
			// clear any existing views
			imageLayout.removeAllViews();
			// optimize performance & preserve memory
			final ImageView imageView = (ImageView) findViewById( R.id.thumbnailView );
			// do we have the full size image?
			if ( hasFullImage ) {
				// With full-size bytes, the thumbnail is hidden and a new AnnotationView built
				// from the image replaces whatever imageLayout held.
				invalidateOptionsMenu();
				imageView.setVisibility( View.GONE );
				// initialize the annotation view
				annotationView = new AnnotationView( QuickSnapActivity.this, image );
				imageLayout.addView( annotationView );
			}
			// start with thumbnail
			else {
				// A missing thumbnail gives a null bitmap, which clears the thumbnail view.
				final Bitmap imageBitmap = image.getThumbnail() != null ? BitmapFactory.decodeByteArray(image.getThumbnail(), 0, image.getThumbnail().length) : null;
				// Makes the thumbnail box square by copying its layout width into its height.
				imageView.getLayoutParams().height = imageView.getLayoutParams().width;
				imageView.setImageBitmap(imageBitmap);
				imageView.setVisibility( View.VISIBLE );
			}
		}
	}

	/**
	 * Binds imageList to the grid tiles. getCount also shows or hides the empty placeholder, so
	 * every count query updates that view.
	 */
	class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() 
		{
			final TextView placeholder = (TextView) findViewById(R.id.placeholder);
			if ( imageList.size() == 0 ) {
				placeholder.setVisibility( View.VISIBLE );

				// Index 1 is the top compound drawable. It is mutated before being faded to alpha
				// 50, tinted teal and sized to camera_size.
				Drawable cameraDrawable = placeholder.getCompoundDrawables()[ 1 ];
				if ( cameraDrawable != null ) {
					cameraDrawable = cameraDrawable.mutate();
					cameraDrawable.setAlpha( 50 );
					cameraDrawable.setColorFilter( ContextCompat.getColor( QuickSnapActivity.this, R.color.teal ), PorterDuff.Mode.SRC_ATOP );
					cameraDrawable.setBounds( 
							0, 0,
							(int) getResources().getDimension( R.dimen.camera_size ), (int) getResources().getDimension( R.dimen.camera_size )
							);
					placeholder.setCompoundDrawables( null, cameraDrawable, null, null );
				}
			}
			else {
				placeholder.setVisibility( View.GONE );
			}
			return imageList.size();
		}

		@Override
		public Object getItem( int position ) 
		{
			// Returns null, so callers index imageList by position instead.
			return null;
		}

		@Override
		public long getItemId( int position ) 
		{
			return 0;
		}

		// create a new ImageView for each item referenced by the Adapter
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) 
		{
			// set up the tile view
			View tileView = convertView;
			// The holder caches the tile's TextView, so recycled tiles skip findViewById.
			ViewHolder holder;
			if ( tileView == null ) {
				tileView = getLayoutInflater().inflate( R.layout.list_item_quicksnap, null );
				holder = new ViewHolder();
				holder.imageView = (TextView) tileView.findViewById( R.id.view );
				tileView.setTag( holder );
			}
			holder = (ViewHolder) tileView.getTag();
			// update the tile
			GalleryImage image = imageList.get( position );
			// update the image
			if ( image.getThumbnail() != null && image.getThumbnail().length > 0 ) {
				// Each bind decodes the thumbnail bytes again, which also refills tiles whose
				// bitmaps onStop recycled.
				final Bitmap imageBitmap = BitmapFactory.decodeByteArray( image.getThumbnail(), 0, image.getThumbnail().length );
				final BitmapDrawable imageDrawable = new BitmapDrawable( getResources(), imageBitmap );
				holder.imageView.setCompoundDrawablesWithIntrinsicBounds( null, imageDrawable, null, null );
			}
			// no thumbnail yet?
			else if ( image.getThumbnail() == null || image.getThumbnail().length == 0 ) {
				// A tile without a thumbnail is given the full tile height so the grid rows stay
				// even.
				int height =
						(int) getResources().getDimension( R.dimen.thumbnail_size ) 
						+ (int) getResources().getDimension( R.dimen.size_text ) 
						+ (int) getResources().getDimension( R.dimen.text_margin ) * 2;
				holder.imageView.setHeight( height ); // enough space for the thumbnail 

				holder.imageView.setCompoundDrawables( null, null, null, null );	
			}
			// set date
			final int padding = (int) getResources().getDimension( R.dimen.text_margin );
			holder.imageView.setPadding( padding, padding, padding, padding );
			holder.imageView.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM );
			holder.imageView.setText( DateUtil.getDate( image ) );

			// The border is set from selection membership on every bind, so recycled tiles never
			// keep another image's highlight.
			if ( !selection.contains( image ) ) {
				holder.imageView.setBackgroundColor( 0 ); // transparent
			}
			else {
				holder.imageView.setBackgroundResource( R.drawable.border_clinical );		
			}
			return tileView;
		}
	}
	/**
	 * Holds the single TextView of a grid tile, which carries both the thumbnail and the date.
	 */
	static class ViewHolder {
		protected TextView imageView;
	}
}
