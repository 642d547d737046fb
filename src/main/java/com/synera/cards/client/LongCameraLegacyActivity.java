/*
 * Shows a front-facing camera preview with a guide overlay and takes one photo. The photo is
 * written to a file in the cache directory, then LongPreviewActivity opens with the same extras
 * this screen received. The toolbar's navigation button toggles the torch, and a second button
 * swaps between front and back cameras. A receiver registered on the first resume closes the
 * screen when the finishlongtong broadcast arrives. The overlay url is built from the "product"
 * extra and the screen density.
 */
package com.synera.cards.client;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;

import com.synera.cards.client.models.Order;
import com.bumptech.glide.Glide;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.config.ApiConfig;

@SuppressLint("RestrictedApi")
public class LongCameraLegacyActivity extends BaseAppActivity
{
	/**
	 * Extras of the starting intent, forwarded unchanged to the preview screen; null when the
	 * intent had none.
	 */
	private Bundle extras = null;
	private BroadcastReceiver finishReceiver;
	private LongCameraLegacyActivity selfActivity;
	private CameraView cameraView;
	/**
	 * Starts true to match the FRONT facing set in onCreate; the swap button flips it.
	 */
	private boolean frontCamera = true;
	private boolean torchOn = false;

	private static final SparseIntArray ORIENTATIONS = new SparseIntArray() {
		{
			append(Surface.ROTATION_0, 90);
			append(Surface.ROTATION_90, 0);
			append(Surface.ROTATION_180, 270);
			append(Surface.ROTATION_270, 180);
		}
	};

	protected void takePicture()
	{
		// The photo arrives asynchronously in the listener's onPictureTaken.
		cameraView.takePicture();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		selfActivity = this;

		Intent intent = getIntent();
		if (intent != null) {
			extras = intent.getExtras();
		}

		setContentView(R.layout.activity_long_cameralegacy);
		cameraView = (CameraView) findViewById(R.id.preview);
		if (cameraView != null) {
			// Binding to this activity's lifecycle lets the view open and close the camera along
			// with it.
			cameraView.setLifecycleOwner(this);
			cameraView.setFacing(Facing.FRONT);
			cameraView.addCameraListener(new CameraListener() {
				@Override
				public void onPictureTaken(@NonNull PictureResult result) {
					// Every shot overwrites the same file in the cache directory.
					String fileName = "/previewImagetmp.jpg";
					File file = new File(getCacheDir() + fileName);
					OutputStream output = null;
					try {
						output = new FileOutputStream(file);
						output.write(result.getData());
						output.close();
						Intent intent = new Intent(selfActivity, LongPreviewActivity.class);
						if (extras != null) {
							intent.putExtras(extras);
						}
						startActivity(intent);
					} catch (java.io.IOException e) {
						// On a write failure the preview is not opened. The finally block closes
						// the stream a second time, which has no effect after a successful close.
						Log.w("AndroidCameraApi", "Cannot write to " + file, e);
					} finally {
						if (null != output) {
							try {
								output.close();
							} catch (java.io.IOException e) {
								// Ignore
							}
						}
					}
				}
			});

		}

		Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		// The navigation slot holds the flash icon, so its taps arrive as android.R.id.home in
		// onOptionsItemSelected.
		myToolbar.setNavigationIcon(R.drawable.ic_flash_long);
		setSupportActionBar(myToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		Button take = (Button) findViewById(R.id.take);
		take.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});

		AppCompatImageButton swap = findViewById(R.id.swapcamera);
		swap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cameraView != null) {
					frontCamera = !frontCamera;
					if (frontCamera) {
						cameraView.setFacing(Facing.FRONT);
					} else {
						cameraView.setFacing(Facing.BACK);
					}
				}
			}
		});

		Button cancel = (Button) findViewById(R.id.button);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (extras != null) {
			// The bucket is 2 up to a density of 2 and the density rounded up above that: 1.5
			// gives 2, 2.625 gives 3, 3.5 gives 4.
			float density = getResources().getDisplayMetrics().density;
			int ded = 2;
			if (density > 2) {
				ded = (int) Math.ceil(density);
			}

			// Whenever there are extras, "product" must be a serialized Order.
			Order product =  (Order) extras.getSerializable("product");
			String imgUrl = ApiConfig.baseUrl + product.image_guide;

			// the last path segment is replaced by the density bucket
			if (!imgUrl.endsWith("/")) {
				imgUrl += "/";
			}
			// For example, "base/guides/abc" becomes "base/guides/abc/" and then
			// "base/guides/abc/3" at density 3. A url already ending in "/" likewise ends up as
			// ".../abc/3".
			imgUrl = imgUrl.substring(0, imgUrl.lastIndexOf('/')) + "/" + ded;

			ImageView border = (ImageView) findViewById(R.id.overlay_border);
			Glide.with(this)
					.load(imgUrl)
					.into(border);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Unregistered only if onResume registered it.
		if (finishReceiver != null) {
			unregisterReceiver(finishReceiver);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Each tap flips between torch and off, starting from off.
			torchOn = !torchOn;
			if (torchOn) {
				cameraView.setFlash(Flash.TORCH);
			} else {
				cameraView.setFlash(Flash.OFF);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {super.onPause();}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Only request 200 is handled; if the first permission is denied, a toast shows and the
		// screen closes.
		if (requestCode == 200) {
			if (grantResults != null && grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					Toast.makeText(this, "Sorry!!!, you can't use this app without granting permission", Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered once and kept until onDestroy, so the finish broadcast also reaches this
		// screen while it is paused behind the preview.
		if (finishReceiver != null) {
			return;
		}
		IntentFilter filter =new IntentFilter();
		filter.addAction("finishlongtong");

		finishReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.contentEquals("finishlongtong")) {
					finish();
				}

			}
		};
		registerReceiver(finishReceiver, filter);
	}
}
