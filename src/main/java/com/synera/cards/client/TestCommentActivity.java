/*
 * Shows one feed post as a list header with its comments below, and lets the user like or share
 * the post, post a comment with an optional picked image, and soft-delete their own comments
 * through a multi-select action mode. Post and comment rows come from CardProvider queries in
 * setupViews, which builds the header, creates or updates the adapter and, on its first call only,
 * attaches the header and starts loader 1. Loader 1 pages comments older than a timestamp, and any
 * other loader id sends a comment; both finish in onLoadFinished, which calls setupViews again.
 * The feed cursor is shared with ShareListener and LikeListener and is replaced on every refresh.
 * onCreate must set postId, cardId and imageLoader before it calls setupViews.
 */
package com.synera.cards.client;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.providers.CardProvider;
import com.synera.imagepickercropper.PickActivity;

import app.config.ApiConfig;
import app.util.QrCodeGenerator;
import listeners.CommentsLoadListener;
import app.loaders.CardCursorLoader;
import app.loaders.CardFeedLoader;
import app.task.BaseTask;
import app.task.LikeTask;
import text.TextFormatter;
import app.ui.BackgroundTaskFragment;
import app.util.CardApi;
import app.util.ContextUtils;
import app.util.ImageLoader;
import app.util.ImageSource;

import java.io.File;
import java.util.Locale;

public class TestCommentActivity extends BaseAppActivity implements LoaderManager.LoaderCallbacks<Cursor>, CommentsLoadListener,
		AbsListView.MultiChoiceModeListener, BaseTask.TaskListener {

	/**
	 * Lets inner classes and anonymous listeners reach the activity, and is passed to LikeTask as
	 * both context and listener.
	 */
	TestCommentActivity self;
	ListView listView;
	ImageButton sendButton;
	ImageButton addImageButton;
	EditText commentEditText;
	private CommentAdapter adapter;
	/**
	 * Feed id of the shown post; it is the selection argument for the feed and comment queries and
	 * goes to the loaders under "pid".
	 */
	String postId;
	private String cardId;
	private String cardName;
	private BackgroundTaskFragment taskFragment;
	private ImageLoader imageLoader;
	boolean shouldLoad = true;
	/**
	 * Checked before tempImagePath when a comment is sent, so an image held here takes priority
	 * over a picked file path.
	 */
	protected ImageSource selectedImage = null;
	/**
	 * File path of an image returned by the picker; it is saved across recreation under
	 * "currrentTempImage" and cleared after a successful send.
	 */
	protected String tempImagePath = null;
	/**
	 * Header currently attached to the list; setupViews swaps it out so the list never has two
	 * headers.
	 */
	View headerView;
	/**
	 * Single feed row for postId; ShareListener and LikeListener hold the same cursor, so
	 * setupViews closes it and hands them the new one together.
	 */
	private Cursor cursor;
	/**
	 * Taken from the "showkeyarg" intent extra on a fresh launch only, and cleared after it is
	 * used once in onLoadFinished.
	 */
	boolean showKeyboard = false;
	private ShareListener shareListener;
	private LikeListener likeListener;
	private Uri imageUri = null;
	
	/**
	 * Reads the card's has_commentpost column and returns true only when it equals 1; a null
	 * cursor or no matching row gives false.
	 */
	private boolean hasCommentPost(String tcardId) {
		boolean hasCommentPost = false;
		String currentCardId  = tcardId;
		// "limit 1" is placed in the sort-order argument so the query returns at most one row.
		Cursor cpcursor = getContentResolver().query(CardProvider.CARDS_URI, new String[] { "has_commentpost" }, "card_id LIKE ?", new String[] { currentCardId }, "card_id asc limit 1");
        if (cpcursor != null && cpcursor.getCount() > 0) {
        	cpcursor.moveToFirst();
        	hasCommentPost = cpcursor.getInt(0) == 1;
        }
        if (cpcursor != null) {
        	cpcursor.close();
        }
		Log.d("mymy name", currentCardId + ";" + hasCommentPost);
		return hasCommentPost;
	}
	
	private void setupViews() {
		Locale locale = getResources().getConfiguration().locale;
		// Rows with mdelete set are left out, and rows come newest first; list position p shows
		// row p - 1 because the header takes position 0.
		Cursor commentCursor = getContentResolver().query(CardProvider.POST_COMMENT_URI, new String[] { "_id", "created", "comment",
                    "name", "image", "uid" },
                    "feed_id like ? and mdelete = 0", new String[] { String.valueOf(postId) },
                    "created desc");

		 // The adapter is built once, and later calls swap in the new cursor;
		 // CursorAdapter.changeCursor closes the cursor it replaces.
		 if(adapter == null) {
             adapter = new CommentAdapter(this, commentCursor);
		 }else {
			 adapter.changeCursor(commentCursor);
		 }

		// Inflate header view
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new header is inflated on every call, but it only goes into the list when
		// reloadCommentView stays true.
		View header = mInflater.inflate(R.layout.header_comment_post, null);
		TextView detailText = (TextView) header.findViewById(R.id.item_feed_detail);
		TextView dateText = (TextView) header.findViewById(R.id.item_feed_date);
		ImageView imageView = (ImageView) header.findViewById(R.id.item_feed_image);
		ImageView iconView = (ImageView) header.findViewById(R.id.item_feed_icon);
		Button likeButton = (Button) header.findViewById(R.id.feed_like_button);
		ImageButton shareButton = (ImageButton) header.findViewById(R.id.feed_share_button);
		Button commentButton = (Button) header.findViewById(R.id.feed_comment_button);
		
		
        // The header already on screen is updated here as well, so its comment state and count
        // change even when the new header is not attached.
        Button commentHeaderButton = null;
        if (this.headerView != null) {
              commentHeaderButton = (Button) this.headerView.findViewById(R.id.feed_comment_button);
              
              if(cardName != null) {
              	((TextView) this.headerView.findViewById(R.id.item_feed_title)).setText(cardName);
              }
        }

		// Every "OL" in cardId is removed before it goes in the path; for example "OL42" gives
		// baseUrl + "client/getcardimg/42/icon". A null cardId throws here.
		String cardIconUrl = ApiConfig.baseUrl + "client/getcardimg/" + cardId.replace("OL", "") + "/icon";

		Uri feedUri = CardProvider.FEEDS_URI;
		// The old feed cursor is closed before it is replaced; the listeners are then given the
		// new one below.
		if (cursor != null) {
			cursor.close();
		}
		cursor = getContentResolver().query(feedUri, new String[] { "mliked", "liked", "commented", "comment_count",
                    "like_count", "detail", "created", "image_url",
                    "link", "feed_id" }, "feed_id like ?",
                    new String[] { postId }, null);
		// shareListener is only null on the first call, so only that call attaches a header,
		// starts loader 1 and sets the adapter. Later calls reuse those.
		boolean reloadCommentView = true;

		if (shareListener != null) {
			// Giving the same listener objects the new row keeps the header already on screen
			// acting on fresh data.
			shareListener.setCursor(cursor);
			reloadCommentView = false;
		} else {
			shareListener = new ShareListener(cursor, this);
		}
		if (likeListener != null) {
			likeListener.setCursor(cursor);
		} else {
			// The like button of the first header is captured here, and later calls only change
			// the cursor, so setLikeCount keeps updating that button.
			likeListener = new LikeListener(cursor, likeButton);

		}
		likeButton.setOnClickListener(likeListener);

		shareButton.setOnClickListener(shareListener);
		// With no feed row, the header keeps its inflated defaults and no image or icon is loaded.
		if (cursor.moveToFirst()) {

			detailText.setText(cursor.getString(cursor.getColumnIndex("detail")));
			dateText.setText(ContextUtils.getRelativeTime(cursor.getInt(cursor.getColumnIndex("created")), locale));
			String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
			String url = cursor.getString(cursor.getColumnIndex("link"));
			boolean liked = cursor.getInt(cursor.getColumnIndex("liked")) == 1;
			int merged = cursor.getInt(cursor.getColumnIndex("mliked"));
			boolean mliked = false;
			// Like state rule: mliked 0 defers to the server "liked" value, 2 means liked locally,
			// and any other value means not liked. For example (0, liked) and (2, either) give
			// liked, while (1, liked) gives not liked.
			if ((merged == 0 && liked) || merged == 2) {
				mliked = true;
			} else {
				mliked = false;
			}

			boolean commented = cursor.getInt(cursor.getColumnIndex("commented")) == 1;
			int likeCount = cursor.getInt(cursor.getColumnIndex("like_count"));
			int commentCount = cursor.getInt(cursor.getColumnIndex("comment_count"));

			if (mliked) {
				likeButton.setCompoundDrawablesWithIntrinsicBounds(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_like_cbutton), null, null, null);
				likeButton.setSelected(true);
			} else {
				likeButton.setCompoundDrawablesWithIntrinsicBounds(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_like_gbutton), null, null, null);
				likeButton.setSelected(false);
			}

			// The comment button is hidden when the card allows no comment posts, but it is still
			// styled below.
			if(!hasCommentPost(cardId)) {
				commentButton.setVisibility(Button.GONE);
			}
			if (commented) {
				commentButton.setCompoundDrawablesWithIntrinsicBounds(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_comment_cbutton), null, null, null);
				commentButton.setSelected(true);
			} else {
				commentButton.setCompoundDrawablesWithIntrinsicBounds(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_comment_gbutton), null, null, null);
				commentButton.setSelected(false);
			}
			if(commentHeaderButton != null) {
					if (commented) {
						commentHeaderButton.setCompoundDrawablesWithIntrinsicBounds(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_comment_cbutton), null, null, null);
						commentHeaderButton.setSelected(true);
					} else {
						commentHeaderButton.setCompoundDrawablesWithIntrinsicBounds(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_comment_gbutton), null, null, null);
						commentHeaderButton.setSelected(false);
					}
			}
			setLikeCount(likeButton, likeCount);
			setCommentCount(commentButton, commentCount);
            if (commentHeaderButton != null) {
                setCommentCount(commentHeaderButton, commentCount);
            }
			

			Log.d("mymy imageurl0", imageUrl + ";");
			// Load image
			if (imageUrl != null && !imageUrl.isEmpty() && imageUrl.length() > 2) {
				imageUrl = buildImageUrl(imageUrl);
				// The post image is requested at 600x600, while the icon below passes 0, 0.
				imageLoader.loadWithPlaceholder(imageUrl, imageView, getResources().getDrawable(R.drawable.ic_cover_waiting), 600, 600);
				// Tapping the image opens the link in a browser when it starts with "http";
				// otherwise it opens the full-size image view.
				imageView.setOnClickListener(new ImageClickListener(url, imageUrl, this));
			} else {
				imageView.setOnClickListener(null);
				imageView.setVisibility(View.GONE);
			}

			// Load icon
			imageLoader.loadWithPlaceholder(cardIconUrl, iconView, getResources().getDrawable(R.drawable.app_comment_active), 0, 0);

		}

		if (reloadCommentView) {
			Bundle args = new Bundle();
			args.putString("pid", postId);
			long currentPoint = 0L;
			// "to" 0 asks loader 1 for the first page; initLoader reuses an existing loader with
			// id 1 and delivers its last result.
			args.putLong("to", currentPoint);
	        
			getSupportLoaderManager().initLoader(1, args, this);

			if (headerView != null) {
				listView.removeHeaderView(headerView);
			}

			headerView = header;
			if(cardName != null) {
				((TextView) headerView.findViewById(R.id.item_feed_title)).setText(cardName);
			}
			// The header is added before setAdapter, which older ListView versions require.
			listView.addHeaderView(headerView);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long id) {
					Cursor cursor = adapter.getCursor();
					// The header is position 0, so rows are offset by one; tapping the header
					// moves to -1, which fails and returns.
					if (!cursor.moveToPosition(position - 1)) {
						return;
					}
					String cardUrl = cursor.getString(cursor.getColumnIndex("image"));
					// A comment without an image path opens nothing.
					if(cardUrl != null && !cardUrl.isEmpty()) {
						cardUrl = buildImageUrl(cardUrl);
					}else {
						cardUrl = null;
					}
					
					if(cardUrl != null && !cardUrl.isEmpty()) {
						Intent intent = new Intent(self, ImageFullViewActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("cardurl", cardUrl);
						bundle.putString("cardid", cardId);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			});
			listView.setSelection(0);
			// Modal multi-choice turns a long press into the delete action mode handled by the
			// MultiChoiceModeListener callbacks below.
			listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

			listView.setMultiChoiceModeListener(this);


		}
	}

	/**
	 * Zero or negative counts blank the label; otherwise the count is both the plural quantity and
	 * the format argument, so 3 picks the "other" form filled with 3.
	 */
	private void setCommentCount(Button button, int commentCount) {
		if (commentCount <= 0) {
			button.setText("");
		} else {
			String textString = getResources().getQuantityString(R.plurals.comment, commentCount, commentCount);
			button.setText(textString);
		}
	}

	/**
	 * Same rule as setCommentCount, using the like plural resource.
	 */
	private void setLikeCount(Button likeButton, int likeCount) {
		if (likeCount <= 0) {
			likeButton.setText("");
		} else {
			String likeString = getResources().getQuantityString(R.plurals.like, likeCount, likeCount);
			likeButton.setText(likeString);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent;

		super.onCreate(savedInstanceState);
		self = this;

		setContentView(R.layout.activity_comment_post);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.mToolbar);
		setSupportActionBar(mToolbar);
		
		ColorStateList sl = new ColorStateList(
		        new int[][]{
		            new int[]{android.R.attr.state_selected},
		            new int[]{-android.R.attr.state_selected},
		        },
		        new int[]{
		            ResourcesCompat.getColor(getResources(), R.color.main_color, null),
		            Color.parseColor("#929292"),
		        }
		);

		// A fresh launch reads the ids from the intent and looks up the card name; a recreated
		// activity reads all three from the saved state.
		if (savedInstanceState == null) {

			intent = getIntent();
			postId = intent.getStringExtra("pid");
			cardId = intent.getStringExtra("cardid");

			Uri cardUri = CardProvider.CARDS_URI;
			Cursor nameCursor = getContentResolver().query(cardUri, new String[] { "name" }, "card_id like ? ", new String[] { cardId }, null);

			// A missing card row leaves the name empty rather than null, so the title and header
			// text can still be set.
			if (nameCursor != null && nameCursor.moveToNext()) {
				cardName = nameCursor.getString(0);
			} else {
				cardName = "";
			}
			if (nameCursor != null) {
				nameCursor.close();
			}

		} else {
			postId = savedInstanceState.getString("pid");
			cardId = savedInstanceState.getString("cardid");
			cardName = savedInstanceState.getString("cardname");
			
			String selectedCardUri = savedInstanceState.getString("currentImageUri");
			if (selectedCardUri != null) {
				ImageSource newSource = new ImageSource(this, selectedCardUri);
				addImageButton.setImageBitmap(newSource.loadBitmap());
				selectedImage = newSource;
			}
			
			// The key spelling must match the one written in onSaveInstanceState.
			tempImagePath = savedInstanceState.getString("currrentTempImage");
			
			if(tempImagePath != null) {
				if(addImageButton == null) {
					addImageButton = (ImageButton) findViewById(R.id.msg_add_image);
				}
				if(addImageButton != null) {
			      Glide.with(this).load(new File(tempImagePath)).into(addImageButton);
				}
				
			}

		}

		listView = (ListView) findViewById(R.id.feedlist);
		sendButton = (ImageButton) findViewById(R.id.msg_send_button);
		addImageButton = (ImageButton) findViewById(R.id.msg_add_image);
		commentEditText = (EditText) findViewById(R.id.msg_comment_text);
		commentEditText.addTextChangedListener(new TestCommentTextWatcher(this));
		// Sending starts disabled and is turned on by the text watcher or by a picked image.
		sendButton.setEnabled(false);

		// Cards without comment posts hide the whole input row.
		if (!hasCommentPost(cardId)) {
			sendButton.setVisibility(Button.GONE);
			addImageButton.setVisibility(Button.GONE);
			commentEditText.setVisibility(Button.GONE);
		}
		

		
		if (savedInstanceState == null && getIntent() != null) {
			showKeyboard = getIntent().getBooleanExtra("showkeyarg", false);
		}
		// Restored picks are applied again now that the buttons are looked up; a restored temp
		// path turns sending on because a picked image is ready to send.
		if (savedInstanceState != null) {
			String selectedCardUri = savedInstanceState.getString("currentImageUri");
			Log.d("mymy save cardhome uri:", String.valueOf(selectedCardUri));
			if (selectedCardUri != null) {
				ImageSource newSource = new ImageSource(self, selectedCardUri);
				addImageButton.setImageBitmap(newSource.loadBitmap());
				selectedImage = newSource;
			}
			tempImagePath = savedInstanceState.getString("currrentTempImage");
			if(tempImagePath != null) {
				sendButton.setEnabled(true);
				Glide.with(this).load(new File(tempImagePath)).into(addImageButton);
			}
		} else {
			Log.d("mymy save cardhome save", "null");
		}

		FragmentManager fm = getSupportFragmentManager();
		// The task fragment is looked up by tag first, so one that survived recreation is reused
		// rather than added twice.
		taskFragment = (BackgroundTaskFragment) fm.findFragmentByTag("task");

		if (taskFragment == null) {
			taskFragment = new BackgroundTaskFragment();
			fm.beginTransaction().add(taskFragment, "task").commit();
		}

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(cardName);
		
		if(headerView != null) {
			((TextView) headerView.findViewById(R.id.item_feed_title)).setText(cardName);
		}
		
		// Must come before setupViews, which loads the header image and icon through it.
		this.imageLoader = ImageLoader.getInstance(this);

		

		setupViews();

		addImageButton.setOnClickListener(new TestCommentRefreshClickListener(this));
		sendButton.setOnClickListener(new TestCommentPostClickListener(this));

	}

	/**
	 * Builds an authenticated image URL with the screen density. Example at 480 dpi:
	 * "a/post/b.jpg" becomes "a/post/480/b.jpg", giving baseUrl +
	 * "a/post/480/b.jpg?token=T&uuid=U". "a/x?time=5" becomes baseUrl +
	 * "a/x/480/?time=5&token=T&uuid=U".
	 */
	public String buildImageUrl(String path) {
		String apiUrl = ApiConfig.baseUrl + "%s?token=%s&uuid=%s";
		String token = CardApi.findToken(this);
		String uuid = CardApi.getDeviceUuid(this);

		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

		int density = metrics.densityDpi;

		// The density is inserted before the last path segment of any path containing "post".
		if (path.contains("post")) {
			String[] paths = path.split("/");
			paths[paths.length - 1] = density + "/" + paths[paths.length - 1];
			path = TextUtils.join("/", paths);
		}

		String imageUrl = String.format(apiUrl, path, token, uuid);
		// When the path already has a "?time=" query, the token must join it with "&" instead of
		// starting a second query.
		if (imageUrl.contains("?time=")) {
			imageUrl = imageUrl.replace("?token=", "&token=");
		}
		imageUrl = imageUrl.replace("?time=", "/" + density + "/?time=");
		return imageUrl;
	}

	@Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle queryArgs) {
		String pid = queryArgs.getString("pid");
		long to = queryArgs.getLong("to");

		if (loaderId == 1) {
			return new CardCursorLoader(to, pid, this);
		} else {
			sendButton.setEnabled(false);
			String msg = queryArgs.getString("msg");
			// With no selectedImage, tempImagePath is passed as the image path, and null means a
			// text-only comment.
			if (selectedImage == null) {
				// no Image Selected
				if (tempImagePath == null) {
					return new CardFeedLoader(this, pid, msg, null);
				} else {
					return new CardFeedLoader(this, pid, msg, tempImagePath);
				}
			} else {
				// selected Image
				String tempPath = selectedImage.saveToFile();
				return new CardFeedLoader(this, pid, msg, tempPath);
			}
		}
	}

	
	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (data == null) {
			ContextUtils.showAlert(this, getResources().getString(R.string.MSG_NETWORK_ERROR));
			if (sendButton.isEnabled() == false)
				sendButton.setEnabled(true);
		} else {
			if (loader.getId() == 2) {
				// Sending is disabled while a send is running, so this is the completed-send case:
				// clear the text, hide the keyboard, restore the camera icon and drop the picked
				// path.
				if (sendButton.isEnabled() == false) {

					commentEditText.setText("");
					InputMethodManager inputMethod = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputMethod.hideSoftInputFromWindow(sendButton.getWindowToken(), 0);
					sendButton.setEnabled(false);
					Drawable drawable = getResources().getDrawable(R.drawable.ic_camera_holo_light);
					addImageButton.setImageDrawable(drawable);
					tempImagePath = null;
				}
			}
			setupViews();
			adapter.notifyDataSetInvalidated();
			adapter.notifyDataSetChanged();

			if (showKeyboard) {
				// Focusing the input is posted so it runs after this callback returns and the list
				// has been rebuilt.
				Handler handler = new Handler();
				handler.post(new CommentInputFocusRunnable(this));
				showKeyboard = false;
			}
		}

		// Loader 2 is always destroyed, so the next send starts a new loader instead of getting
		// the finished result again.
		getSupportLoaderManager().destroyLoader(2);
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.delete_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
		// Returning false reports that the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.action_delete:
				adapter.deleteChecked();
				// Finishing the mode runs onDestroyActionMode, which clears the remembered checks.
				actionMode.finish();
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, final int position, long id, boolean checked) {
		if (checked) {
			//Check to comment is belong to currentuser or not
			if (CommentAdapter.isOwnComment(adapter, position)) {
				adapter.rememberChecked(position);
			} else {
				// Not own the comment, uncheck the position.
				listView.setItemChecked(position, false);
			}
		} else {
			if (CommentAdapter.isOwnComment(adapter, position)) {
				adapter.forgetChecked(position);
			}
		}
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		Log.d("destroy action", mode.getMenu().toString());
		if (adapter != null) {
			adapter.clearChecked();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The request code must match the one in pickImage. The returned Uri's path is treated as
		// a local file here and when the comment is sent.
		if (requestCode == 3473 && resultCode == RESULT_OK) {
				imageUri = data.getData();

				tempImagePath = imageUri.getPath();
				Glide.with(this).load(new File(imageUri.getPath())).into(addImageButton);
			sendButton.setEnabled(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Activates Facebook app event logging on every resume, using the id from string
		// resources.
		AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));
	}

	@Override
	public void onPreExecute() {

	}

	@Override
	public void onPostExecute(Object result) {
		// Results arrive as a Bundle; the header is then rebuilt from the provider, which the like
		// click has already updated.
		Bundle bundle = (Bundle) result;
		boolean status = bundle.getBoolean("status");
		setupViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Ids are saved only once postId is known, under the same keys onCreate reads back.
		if (postId != null) {
			outState.putString("pid", postId);
			outState.putString("cardid", cardId);
			outState.putString("cardname", cardName);
		}

		if (selectedImage != null) {
			// The image source is saved as its string form and rebuilt with ImageSource in
			// onCreate.
			outState.putString("currentImageUri", selectedImage.toString());
		} else {
			outState.putString("currentImageUri", null);
		}
		
		if(tempImagePath != null) {
			outState.putString("currrentTempImage", tempImagePath);
		}
		
		super.onSaveInstanceState(outState);
	}

	/**
	 * Restarts loader 1 from "to" 0, so paging goes back to the first page; used after deleting
	 * comments.
	 */
	static void reloadComments(TestCommentActivity activity) {
		Bundle args = new Bundle();
		args.putString("pid", activity.postId);
		long currentPoint = 0L;
		args.putLong("to", currentPoint);
        
		activity.getSupportLoaderManager().restartLoader(1, args, activity);
	}

	@Override
	public void loadCommentsBefore(long to) {
		Bundle args = new Bundle();
		args.putString("pid", postId);
		args.putLong("to", to);

		getSupportLoaderManager().restartLoader(1, args, this);
	}

	@Override
	public void onProgressUpdate(Bundle progress) {

	}

	@Override
	public void onCancelled() {
		
	}

	/**
	 * Hides the keyboard before opening the picker; the result comes back in onActivityResult
	 * under the same request code.
	 */
	protected void pickImage() {
		InputMethodManager inputMethod  = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
		inputMethod.hideSoftInputFromWindow(sendButton.getWindowToken(), 0);
		Intent intent = new Intent(this, PickActivity.class);
		startActivityForResult(intent, 3473);
	}
	
	/**
	 * Holds the post link and image URL for the header image tap; the link decides between a
	 * browser and the full-size view.
	 */
	final class ImageClickListener implements View.OnClickListener {
		private String url;
		private String imagePath;
		private Context context;

		public ImageClickListener(String url, String imagePath, Context context) {
			this.url = url;
			this.imagePath = imagePath;
			this.context = context;
		}

		@Override
		public void onClick(View v) {
			if (url.startsWith("http")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
			} else {
				Intent intent = new Intent(context, ImageFullViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("cardurl", imagePath);
				bundle.putString("cardid", cardId);
				intent.putExtras(bundle);
				startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
			}
		}
	}

	/**
	 * Binds comment rows and tracks checked rows for deletion. checkedIds maps list positions,
	 * counted with the header, to comment _id values, and lastCount keeps one page request per row
	 * count.
	 */
	final class CommentAdapter extends CursorAdapter {
		private final Context context;
		private final LayoutInflater inflater;
		private TextFormatter textFormatter;
		private Locale locale;
		private String currentUserId;
		private SparseArray<String> checkedIds = new SparseArray<String>();
		private ContentResolver resolver;
		private int lastCount = 0;

		public CommentAdapter(Context context, Cursor cursor) {
			super(context, cursor, true);
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			textFormatter = new TextFormatter();
			locale = getResources().getConfiguration().locale;
			// Compared with each row's uid to decide whether a comment is the user's own.
			currentUserId = QrCodeGenerator.getUserData(context)[0];
			resolver = context.getContentResolver();
		}

		/**
		 * Determine the comment is own by current user or not.
		 */
		static boolean isOwnComment(CommentAdapter adapter, int position) {
			boolean ownComment = false;
			Cursor cursor = adapter.getCursor();

			if (cursor != null && cursor.getCount() > 0 && position > 0) {

				cursor.moveToPosition(position - 1);
				String uid = cursor.getString(cursor.getColumnIndex("uid"));
				ownComment = adapter.currentUserId.contentEquals(uid);

			}
			return ownComment;
		}

		/**
		 * Keyed by list position, so forgetChecked can remove it with the same position from the
		 * callback.
		 */
		public void rememberChecked(int position) {
			Cursor cursor = getCursor();
			cursor.moveToPosition(position - 1);

			cursor.getString(cursor.getColumnIndex("_id"));

			checkedIds.put(position, cursor.getString(cursor.getColumnIndex("_id")));
		}

		/**
		 * Soft-deletes each checked comment by setting mdelete to 1, then requeries without
		 * deleted rows and restarts loader 1 from the first page.
		 */
		public void deleteChecked() {

			for (int i = 0; i < checkedIds.size(); i++) {
				// uses your list to update db
				int position = checkedIds.keyAt(i);
				String postCommentId = checkedIds.get(position);

				final ContentValues values = new ContentValues();
                values.put("mdelete", 1);

                resolver.update(CardProvider.POST_COMMENT_URI, values, " _id like ?", new String[] { postCommentId });
			}

			checkedIds.clear();
			Cursor cursor = getContentResolver().query(CardProvider.POST_COMMENT_URI, new String[] { "_id", "created", "comment",
                    "name", "image", "uid" },
                    "feed_id like ? and mdelete = 0", new String[] { String.valueOf(postId) },
                    "created desc");
			changeCursor(cursor);
			reloadComments(TestCommentActivity.this);
		}

		public void forgetChecked(int position) {
			checkedIds.remove(position);
		}

		public void clearChecked() {
			checkedIds.clear();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = inflater.inflate(R.layout.item_post_comment, parent, false);

			ViewHolder holder = new ViewHolder();

			holder.username = (TextView) view.findViewById(R.id.post_username);
			holder.commentText = (TextView) view.findViewById(R.id.post_comment);
			holder.timeText = (TextView) view.findViewById(R.id.post_comment_time);
			holder.image = (ImageView) view.findViewById(R.id.post_image);

			view.setTag(holder);

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			long createdDate = cursor.getLong(cursor.getColumnIndex("created"));

			// Binding the last row asks for comments older than its created value. With 20 rows,
			// binding row 19 sets lastCount to 20 and requests once; a further request only comes
			// once the count changes, such as to 40.
			if (cursor.getPosition() == (getCount() - 1)) {
				// Ensure last position is display, reload comments until earliest point.
				if (lastCount != getCount()) {
					lastCount = getCount();
					CommentsLoadListener listener = (CommentsLoadListener) this.context;
					listener.loadCommentsBefore(createdDate);
				}
			}

			ViewHolder holder = (ViewHolder) view.getTag();

			String imageUrl = cursor.getString(cursor.getColumnIndex("image"));
			// Paths of eight characters or fewer count as no image, and the image view is hidden.
			if (imageUrl != null && imageUrl.length() > 8) {
				imageUrl = buildImageUrl(imageUrl);
				holder.image.setVisibility(View.VISIBLE);
				imageLoader.loadWithPlaceholder(imageUrl, holder.image, getResources().getDrawable(R.drawable.ic_cover_waiting), 0, 0);
            } else {
				holder.image.setVisibility(View.GONE);
			}

			holder.commentText.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("comment")), Html.FROM_HTML_MODE_LEGACY).toString());
			holder.commentText.setText(cursor.getString(cursor.getColumnIndex("comment")));
			holder.username.setText(textFormatter.format(cursor.getString(cursor.getColumnIndex("name"))));
			holder.timeText.setText(ContextUtils.formatDateTime(cursor.getInt(cursor.getColumnIndex("created")), locale));
		}

		final class ViewHolder {
			TextView username;
			TextView timeText;
			TextView commentText;
			ImageView image;
		}
	}

	/**
	 * Builds a plain-text share intent with the post URL and the detail as subject, and calls
	 * updateFeed with "share" on a separate thread so the click does not wait on it.
	 */
	final class ShareListener implements View.OnClickListener, Runnable {
		private Cursor cursor;
		private Activity activity;

		public ShareListener(Cursor cursor, Activity activity) {
			this.cursor = cursor;
			this.activity = activity;
		}

		public void setCursor(Cursor newCursor) {
			this.cursor = newCursor;
		}

		@Override
		public void onClick(View v) {
			// Moving to the first row also sets the position run() reads from on its thread.
			cursor.moveToFirst();
			String title = cursor.getString(cursor.getColumnIndex("detail"));
			String feedId = cursor.getString(cursor.getColumnIndex("feed_id"));
			// For example, feed id 77 is shared as baseUrl + "onlinecard/post/77".
			final String sharingContent = ApiConfig.baseUrl + "onlinecard/post/" + feedId;

			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharingContent);
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
			new Thread(this).start();
			startActivity(sharingIntent);
		}

		@Override
		public void run() {
			Cursor cursor = this.cursor;
			String feedId = cursor.getString(cursor.getColumnIndex("feed_id"));
			CardApi cardApi = new CardApi(activity, ApiConfig.apiKey);
			cardApi.updateFeed(feedId, "share");
		}

	}

	/**
	 * Toggles the like at once on screen and in the provider, then sends the change through
	 * LikeTask.
	 */
	final class LikeListener implements View.OnClickListener {
		private Cursor cursor;
		private Button likeButton;

		public LikeListener(Cursor cursor, Button button) {
			this.cursor = cursor;
			this.likeButton = button;
		}

		public void setCursor(Cursor newCursor) {
			this.cursor = newCursor;
		}

		@Override
		public void onClick(View v) {
			Button button = (Button) v;
			final Cursor cursor = this.cursor;
			if (cursor != null) {
				cursor.moveToFirst();
				int likedValue = cursor.getInt(cursor.getColumnIndex("liked"));
				boolean liked = likedValue == 1;
				int mliked = cursor.getInt(cursor.getColumnIndex("mliked"));
				boolean alreadyLike = false;
				if ((mliked == 0 && liked) || mliked == 2) {
					alreadyLike = true;
				} else {
					alreadyLike = false;
				}
				// One is added first and two taken back when unliking, a net change of -1. A
				// like_count of 5 becomes 6 on like and 4 on unlike.
				int likeCount = cursor.getInt(cursor.getColumnIndex("like_count")) + 1;
				String feedId = cursor.getString(cursor.getColumnIndex("feed_id"));
				ContentValues values = new ContentValues();
				if (alreadyLike) {
					likeCount -= 2;
					values.put("like_count", likeCount);
					// Storing the server value (0 or 1) reads as not liked afterwards: 1 is
					// neither 0 nor 2, and 0 defers to a server value that is 0.
					values.put("mliked", likedValue);

					setLikeCount(likeButton, likeCount);
                    button.setCompoundDrawablesWithIntrinsicBounds(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_like_gbutton), null, null, null);
					button.setSelected(false);
					updateLike(feedId, false);
				} else {
					values.put("like_count", likeCount);
					// (liked + 2) % 3 reads as liked afterwards: server 0 stores 2, and server 1
					// stores 0, which defers to the liked server value.
					values.put("mliked", (likedValue + 2) % 3);
					setLikeCount(likeButton, likeCount);
                    button.setCompoundDrawablesWithIntrinsicBounds(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_like_cbutton), null, null, null);
					button.setSelected(true);
					updateLike(feedId, true);
				}
				ContentResolver re = getContentResolver();
				// Writing the local row keeps the next setupViews in step with the button before
				// the server answers.
				re.update(CardProvider.FEEDS_URI, values, "feed_id like ? ", new String[] { feedId });
			}
		}

		/**
		 * Runs LikeTask in the retained task fragment; the activity is its listener, and
		 * onPostExecute rebuilds the header.
		 */
		private void updateLike(String feedId, boolean value) {
			Bundle extras = new Bundle();
			extras.putString("card_id", cardId);
			extras.putString("feed_id", feedId);
			extras.putBoolean("like", value);
			LikeTask task = new LikeTask(self, self);
			taskFragment.startTask(extras, task);
		}

	}

	@Override
	public void onAllFinished() {
		
	}

	@Override
	public void onAttatchAgain() {
		
	}
}
