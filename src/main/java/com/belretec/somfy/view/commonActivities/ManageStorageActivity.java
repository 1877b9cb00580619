/*
 * Shows a short toast saying app storage can't be deleted, then finishes at once without showing
 * any screen.
 */
package com.belretec.somfy.view.commonActivities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class ManageStorageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toast.makeText(this,"Can't delete app storage",Toast.LENGTH_SHORT).show();

        finish();
    }
}
