package com.zenmevia.android.lib.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.fragment.CustomMapFragment;
import com.zenmevia.android.lib.messaging.attachment.DraftAttachmentHandler;
import com.zenmevia.android.theme.activity.ThemedActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * A map with a pin in its middle. Shows the place given by lat and lon, or, in
 * edit_location_mode, lets the user move the map under the pin and take that place: its map
 * picture goes to the attachment temp file and the place comes back as a maps uri.
 */
public class MapsActivity extends ThemedActivity implements OnMapReadyCallback {

    private static Logger logger = Logger.getLogger(MapsActivity.class);

    private static final float ZOOM = 16.0f;

    private boolean editMode;
    private GoogleMap map;

    /**
     * The uri has the form the message parser reads the place back from, e.g.
     * https://maps.google.com/?q=48.208176,16.373819.
     */
    private void returnLocation(Bitmap snapshot, LatLng location) {
        File file = new File(DraftAttachmentHandler.ATTACHMENT_TMP_FILE);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                if (snapshot == null || !snapshot.compress(CompressFormat.JPEG, 85, out)) {
                    throw new IllegalStateException("no map picture");
                }
            } finally {
                out.close();
            }
        } catch (Exception e) {
            logger.error("failed to store the map picture", e);
            // A stale picture must not be taken as this place's.
            file.delete();
            Toast.makeText(this, R.string.maps_activity_download_error, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent data = new Intent();
        data.setData(Uri.parse(String.format(Locale.US, "https://maps.google.com/?q=%.6f,%.6f",
                location.latitude, location.longitude)));
        setResult(RESULT_OK, data);
        finish();
    }

    private void save() {
        // Without the maps service there is no map to take a place from.
        if (map == null) {
            Toast.makeText(this, R.string.maps_activity_download_error, Toast.LENGTH_SHORT).show();
            return;
        }

        final LatLng location = map.getCameraPosition().target;
        map.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                returnLocation(snapshot, location);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.maps_activity);

        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.attach_location);

        editMode = getIntent().getBooleanExtra("edit_location_mode", false);

        CustomMapFragment mapFragment = (CustomMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = new CustomMapFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.map, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (editMode) {
            getMenuInflater().inflate(R.menu.maps_activity, menu);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        Intent intent = getIntent();
        if (intent.hasExtra("lat") && intent.hasExtra("lon")) {
            LatLng location = new LatLng(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lon", 0));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, ZOOM));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.save) {
            save();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
