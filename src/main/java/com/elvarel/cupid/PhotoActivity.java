/*
 * Loads the URL from the "image" extra into iv_photo through AppHandler.setPhotoFromRealUrl, which
 * shows the account icon if the load fails.
 */
package com.elvarel.cupid;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elvarel.cupid.app.AppHandler;

/**
 * Shows the "image" extra's picture full size.
 */
public class PhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        AppHandler.setPhotoFromRealUrl(getIntent().getStringExtra("image"), findViewById(R.id.iv_photo));
    }
}
