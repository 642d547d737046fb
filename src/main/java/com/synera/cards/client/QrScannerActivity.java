/*
 * Reads a barcode and returns its text to the caller in the result extra, taken from the live
 * camera or from a picked gallery image; a typed code is returned in the code extra instead.
 * onCreate checks the camera permission, then setupCameraSource builds a Play services barcode
 * detector and a back camera source. Detections go through BarcodeHandlerFactory to this activity
 * as the ScannerHost. If the detector is not operational, the preview is hidden and a manual-entry
 * fragment is shown. The preview starts in onCreate and onResume, stops in onPause and is released
 * in onDestroy, and a picked image is decoded with the Play services detector when it works,
 * otherwise with ZXing.
 */
package com.synera.cards.client;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.client.utils.CameraSourcePreview;
import com.synera.cards.client.view.ToolAppActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.ReaderException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

import scanner.ManualEntryFragment;
import scanner.ManualEntryListener;
import app.util.BarcodeHandlerFactory;
import com.google.android.gms.vision.CameraSource;
import app.util.ContextUtils;
import app.util.ImageSource;
import app.util.QrScanResultHandler;

public class QrScannerActivity extends ToolAppActivity implements QrScanResultHandler.ScannerHost, ManualEntryListener, View.OnClickListener {
	private CameraSource m_cameraSource;
	private CameraSourcePreview m_cameraPreview;
	
	/**
	 * Runs only once the camera permission is granted, from onCreate or
	 * onRequestPermissionsResult. It leaves m_cameraSource null when the detector is not
	 * operational, which makes later preview starts do nothing.
	 */
	private void setupCameraSource() {
		Context context = getApplicationContext();

		BarcodeDetector.Builder detectorBuilder = new BarcodeDetector.Builder(context);
		detectorBuilder.setBarcodeFormats(Barcode.ALL_FORMATS);
		BarcodeDetector barcodeDetector = detectorBuilder.build();

		BarcodeHandlerFactory factory = new BarcodeHandlerFactory(this); 
		// MultiProcessor asks the factory for a separate handler for each tracked barcode, so
		// several codes in view are each handled.
		barcodeDetector.setProcessor(new MultiProcessor.Builder<Barcode>(factory).build());

		if (!barcodeDetector.isOperational()) { 
			IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
			// Registering a null receiver returns the current sticky low-storage broadcast if
			// there is one, so a non-null result means storage is low and the toast is shown.
			boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null; 
			
			if (hasLowStorage) {
				Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
			}
			 
			m_cameraPreview.setVisibility(View.GONE);  
			ManualEntryFragment manDialog = new ManualEntryFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.tmpcontainer, manDialog).commit();
			manDialog.setListener(this); 
		} else {
			CameraSource.Builder sourceBuilder = new CameraSource.Builder(getApplicationContext(), barcodeDetector);
			sourceBuilder.setFacing(CameraSource.CAMERA_FACING_BACK);
			// Size and frame rate are requests; the camera source picks the closest supported
			// preview settings.
			sourceBuilder.setRequestedPreviewSize(1024, 768);
			sourceBuilder.setRequestedFps(30.0f);
			sourceBuilder.setAutoFocusEnabled(true);
			// flash stays off: the Vision CameraSource has no flash setting
			m_cameraSource = sourceBuilder.build();
		}
	}

	private void startCameraPreview() {
		int code = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext(), com.google.android.gms.common.GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
		// When Play services is missing or out of date, its resolution dialog is shown, but
		// starting the preview is still attempted below.
		if (code != com.google.android.gms.common.ConnectionResult.SUCCESS) {
			Dialog dlg = com.google.android.gms.common.GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001, null);
			dlg.show();
		}

		if (m_cameraSource != null) {
			try {
				if (m_cameraPreview != null) {
					m_cameraPreview.start(m_cameraSource);
				}
			} catch (IOException e) {
				// If the preview fails to start, the camera source is released and set to null so
				// onResume does not retry it.
				m_cameraSource.release();
				m_cameraSource = null;
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch(requestCode) { 
		case 100: 
			if(resultCode == RESULT_OK){  
				// Request code 100 is the gallery picker started from the options menu.
				Uri selectedImage = imageReturnedIntent.getData(); 
				ImageSource imageSrc = new ImageSource(this, selectedImage); 
				Bitmap bitmap = imageSrc.loadBitmap(); 
	            int width = bitmap.getWidth(); 
	            int height = bitmap.getHeight(); 
	            int newWidth = 512; 
	            int newHeight = 512;
	            // Images larger than 512 on both sides are scaled so the shorter side becomes 512,
	            // keeping the aspect ratio. Example: for 2048x1536 the ratio is 512/1536 = 0.333,
	            // so the bitmap becomes 683x512.
	            if(width > newWidth && height > newHeight) {
	            	float ratio = newWidth / (float) (width < height ? width : height);
	             	bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * ratio), Math.round(height * ratio), true); 
	            }
	            
	            Frame.Builder frameBuilder = new Frame.Builder();
	            frameBuilder.setBitmap(bitmap);
	            Frame frame = frameBuilder.build();
	            // A separate detector with default formats is built for the still image and
	            // released after use.
	            BarcodeDetector detector = new BarcodeDetector.Builder(this).build();
	             if (detector.isOperational()) { 
	                 SparseArray<Barcode> barcodes = detector.detect(frame);
	                 detector.release();
	                 if(barcodes.size() > 0) { 	                	 
	                	 Intent resultX = new Intent();
	                	 // Only the raw value of the first detected barcode is returned.
	                	 resultX.putExtra("result", barcodes.valueAt(0).rawValue);
	                	 setResult(RESULT_OK, resultX);
	                	 finish();
	                 }else { 
	                	 ContextUtils.showAlert(this, "Can not detect barcode!");
	                 }
				}else { 
		             // ZXing path: the bitmap's ARGB pixels feed an RGBLuminanceSource, and
		             // HybridBinarizer turns it into the black-and-white image that the reader
		             // decodes.
		             MultiFormatReader reader = new MultiFormatReader();
		             try {
		            	 // lets the checked exceptions below be caught
		            	 if (false) {
		            		 throw (NotFoundException) null;
		            	 }
		            	 if (false) {
		            		 throw (ChecksumException) null;
		            	 }
		            	 int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		            	 bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		            	 RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
						   String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
						   if(text!=null && !text.isEmpty()) { 						   
			            	 Intent resultX = new Intent();
			            	 resultX.putExtra("result", text);
			            	 setResult(RESULT_OK, resultX);
			            	 finish();						   
						   } else { 
							   ContextUtils.showAlert(this, "Can not detect barcode!");
						   }
					} catch (NotFoundException e) {
						ContextUtils.showAlert(this, "Can not detect barcode!");
						e.printStackTrace();
					} catch (ChecksumException e) {
						ContextUtils.showAlert(this, "Barcode checksome error!");
						e.printStackTrace();
					} catch (ReaderException e) {
						ContextUtils.showAlert(this, "Can not detect barcode!");
						e.printStackTrace();
					}
		             Log.e("mymy", "Detector dependencies are not yet downloaded");
		             detector.release();
				} 
			}
			break;
		}
	}
	
	@Override
	public void onClick(View v) { 
		switch(v.getId()) { 
		case R.id.button_entercode: 
			Intent resultX = new Intent();
       	 	// The result extra is empty and the typed text goes in code, so the caller can tell
       	 	// manual entry apart from a scan.
       	 	resultX.putExtra("result", "");       	 	
       	 	EditText txtCode =  (EditText)findViewById(R.id.text_code);
       	 	resultX.putExtra("code", txtCode.getText().toString());
       	 	setResult(RESULT_OK, resultX);
       	 	finish();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrscanner);
		findViewById(R.id.button_entercode).setOnClickListener(this); 
        m_cameraPreview = (CameraSourcePreview) findViewById(R.id.preview);
 
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        if(intent != null) { 
        	String title = intent.getStringExtra("arg_title");
        	if(title != null){ 
        		getSupportActionBar().setTitle(title);
        	}
        }
        
        
		// Without the permission, the system prompt is shown directly unless a rationale is due.
		// In that case a snackbar's OK button requests it through PermissionRequestClickListener.
		// Both paths end in onRequestPermissionsResult with request code 2.
		int rc = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
		if (rc == PackageManager.PERMISSION_GRANTED) {
			Log.d("mymy barcode", "permission:true");
			setupCameraSource();
		} else {
			Log.d("mymy barcode", "permission:false");
			final String[] permissions = new String[] { android.Manifest.permission.CAMERA }; 
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
				ActivityCompat.requestPermissions(this, permissions, 2);
			} else {
				View.OnClickListener listener = new PermissionRequestClickListener(this, permissions);
				Snackbar.make(m_cameraPreview, R.string.ask_qr_permission, Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, listener).show();
			}
		}
		// The camera source exists here only if the permission was already granted and the
		// detector is operational.
		if (m_cameraSource != null) {
			startCameraPreview();
		} 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.qr_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (m_cameraPreview != null) { 
			m_cameraPreview.release();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the menu key keeps the hardware menu button from opening the options menu.
		if (keyCode == KeyEvent.KEYCODE_MENU) { 
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish(); 
			return true;
		} else if(id == R.id.action_chooseimage){  
			// Opens the gallery picker; onActivityResult decodes the chosen image under request
			// code 100.
			Intent intent = new Intent(Intent.ACTION_PICK);
		    intent.setType("image/*");
		    startActivityForResult(intent, 100);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (m_cameraPreview != null) {
			m_cameraPreview.stop();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) { 
		case 2:  
			// On grant the camera source is built, and the preview then starts from onResume,
			// which runs again after the permission dialog closes. On denial a settings snackbar
			// is shown and the activity finishes.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
				setupCameraSource();
			} else { 
				ContextUtils.showSettingsSnackbar(m_cameraPreview, "For qr scan please allow camera permission", this);
				finish();
			}
			return;
		}
	} 
	
	@Override
	protected void onResume() { 
		super.onResume();
		 
		if (m_cameraSource != null) {
			startCameraPreview();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart(); 
	}
	
	@Override
	public void onStop() { 
		super.onStop();
	}
}
