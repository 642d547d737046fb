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

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.client.utils.CameraSourcePreview;
import com.synera.cards.client.view.ToolAppActivity;

import java.io.IOException;

import scanner.ManualEntryFragment;
import scanner.ManualEntryListener;
import app.util.BarcodeHandlerFactory;
import util.CameraSource;
import app.util.ContextUtils;
import app.util.ImageSource;
import app.util.QrScanResultHandler;

public class QrScannerActivity extends ToolAppActivity implements QrScanResultHandler.ScannerHost, ManualEntryListener, View.OnClickListener {
	private CameraSource m_cameraSource;
	private CameraSourcePreview m_cameraPreview;
	
	private void setupCameraSource() {
		Context context = getApplicationContext();

		k3.a_2.a_3 detectorBuilder = new k3.a_2.a_3(context);
		detectorBuilder.b();
		k3.a_2 barcodeDetector = detectorBuilder.a();

		BarcodeHandlerFactory factory = new BarcodeHandlerFactory(this); 
		barcodeDetector.e(new j3.d.a_2<Barcode>(factory).a());

		if (!barcodeDetector.b()) { 
			IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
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
			sourceBuilder.useBackCamera();
			sourceBuilder.useDefaultPreviewSize();
			sourceBuilder.useDefaultFps();
			sourceBuilder.setFocusMode("continuous-picture");
			sourceBuilder.setFlashMode(null);
			m_cameraSource = sourceBuilder.build();
		}
	}

	private void startCameraPreview() {
		int code = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext(), com.google.android.gms.common.b.a);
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
				Uri selectedImage = imageReturnedIntent.getData(); 
				ImageSource imageSrc = new ImageSource(this, selectedImage); 
				Bitmap bitmap = imageSrc.loadBitmap(); 
	            int width = bitmap.getWidth(); 
	            int height = bitmap.getHeight(); 
	            int newWidth = 512; 
	            int newHeight = 512;
	            if(width > newWidth && height > newHeight) {
	            	float ratio = newWidth / (float) (width < height ? width : height);
	             	bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * ratio), Math.round(height * ratio), true); 
	            }
	            
	            j3.b.a_2 frameBuilder = new j3.b.a_2();
	            frameBuilder.b(bitmap);
	            j3.b frame = frameBuilder.a();
	            k3.a_2 detector = new k3.a_2.a_3(this).a();
	             if (detector.b()) { 
	                 SparseArray<Barcode> barcodes = detector.a(frame);
	                 if(barcodes.size() > 0) { 	                	 
	                	 Intent resultX = new Intent();
	                	 resultX.putExtra("result", barcodes.valueAt(0).b_3);
	                	 setResult(RESULT_OK, resultX);
	                	 finish();
	                 }else { 
	                	 ContextUtils.showAlert(this, "Can not detect barcode!");
	                 }
				}else { 
		             e5.j_2 reader = new e5.j_2();
		             try {
		            	 // lets the checked exceptions below be caught
		            	 if (false) {
		            		 throw (e5.h_2) null;
		            	 }
		            	 if (false) {
		            		 throw (e5.d) null;
		            	 }
		            	 int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		            	 bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		            	 e5.m_2 source = new e5.m_2(bitmap.getWidth(), bitmap.getHeight(), pixels);
						   String text = reader.b(new e5.c(new o5.h_2(source))).f();
						   if(text!=null && !text.isEmpty()) { 						   
			            	 Intent resultX = new Intent();
			            	 resultX.putExtra("result", text);
			            	 setResult(RESULT_OK, resultX);
			            	 finish();						   
						   } else { 
							   ContextUtils.showAlert(this, "Can not detect barcode!");
						   }
					} catch (e5.h_2 e) {
						ContextUtils.showAlert(this, "Can not detect barcode!");
						e.printStackTrace();
					} catch (e5.d e) {
						ContextUtils.showAlert(this, "Barcode checksome error!");
						e.printStackTrace();
					} catch (e5.k_2 e) {
						ContextUtils.showAlert(this, "Can not detect barcode!");
						e.printStackTrace();
					}
		             Log.e("mymy", "Detector dependencies are not yet downloaded");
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
