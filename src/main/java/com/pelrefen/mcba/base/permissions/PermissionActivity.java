/*
 * Short-lived activity that asks for permissions on behalf of code that is not an activity. It
 * reads a ResultReceiver, a permission array and a request code from its start intent, falling
 * back to Const.DEFAULT_CODE, and requests the permissions. In the result callback it packs the
 * permissions and grant results into a Bundle under the same keys, sends it, then finishes.
 */
package com.pelrefen.mcba.base.permissions;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.os.ResultReceiver;

/**
 * Asks for the permissions it was started with and hands the answer back through the
 * ResultReceiver, then closes.
 */
public class PermissionActivity extends Activity {

    private ResultReceiver resultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultReceiver = getIntent().getParcelableExtra(Const.RESULT_RECEIVER);
        String[] permissions = getIntent().getStringArrayExtra(Const.PERMISSIONS_ARRAY);
        ActivityCompat.requestPermissions(this, permissions,
                getIntent().getIntExtra(Const.REQUEST_CODE, Const.DEFAULT_CODE));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Bundle resultData = new Bundle();
        resultData.putStringArray(Const.PERMISSIONS_ARRAY, permissions);
        resultData.putIntArray(Const.GRANT_RESULT, grantResults);
        // The request code becomes the receiver's result code, so the caller can match the answer
        // to its request. Finishing after the send keeps the activity off the back stack.
        resultReceiver.send(requestCode, resultData);
        finish();
    }
}
