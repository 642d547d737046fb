/*
 * Hosts a StoreMapFragment built from the "cardid" and optional "ooi_arg" extras and handles its
 * toolbar actions. Home closes the screen with a slide animation. The location action pans the map
 * once both location permissions are granted; otherwise it shows a settings hint or requests them
 * under code 1236. The permission result then pans the map or shows a toast.
 */
package com.synera.cards.client;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.ui.StoreMapFragment;
import app.util.ContextUtils;

import com.synera.cards.client.view.ToolAppActivity;

public class MapActivity extends ToolAppActivity {
    private String cardId;
    private String ooiArg;
    private StoreMapFragment mapFragment;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        this.cardId = intent.getStringExtra("cardid");
        this.ooiArg = intent.getStringExtra("ooi_arg");
        setContentView(R.layout.activity_map);
        // On first creation the fragment is built and added; after recreation, the fragment the
        // manager restored is looked up instead of adding a second one.
        if (savedInstanceState == null) {
            if (this.ooiArg != null) {
                // Both branches pass the same arguments, since ooiArg is null in the else branch.
                this.mapFragment = StoreMapFragment.newInstance(this.cardId, this.ooiArg);
            } else {
                this.mapFragment = StoreMapFragment.newInstance(this.cardId, null);
            }
            // commit is asynchronous, so the fragment is attached after this method returns.
            getSupportFragmentManager().beginTransaction().add(R.id.mapcontainer, this.mapFragment).commit();
        } else {
            this.mapFragment = (StoreMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapcontainer);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.information, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Called after finish so the exit uses these slide animations instead of the
                // default.
                overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
                return true;
            case R.id.action_location:
                // Missing either the fine or the coarse location grant sends the user to the
                // rationale-or-request path.
                if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED || checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    // The settings snackbar appears only when a rationale is due for both
                    // permissions; in every other case both are requested together.
                    if (shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION") && shouldShowRequestPermissionRationale("android.permission.ACCESS_COARSE_LOCATION")) {
                        ContextUtils.showSettingsSnackbar(this.mapFragment.getView(), "For your convenion please enable location permission", this);
                        break;
                    } else {
                        requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 1236);
                        break;
                    }
                } else {
                    // With both grants present, the fragment pans at once.
                    this.mapFragment.requestPan();
                    break;
                }
        }
        // Every item except home reaches the superclass, including the location action after its
        // break.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1236) {
            // Only the first result, the fine-location grant, decides; a null or empty array is
            // treated as a denial.
            if (grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ContextUtils.showCustomToast(this, "Cannot get locations permission");
            } else {
                this.mapFragment.requestPan();
            }
        }
    }
}
