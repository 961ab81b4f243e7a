/*
 * Full-screen camera barcode reader. The ZBarScannerView is the whole content, the camera runs
 * only between onResume and onPause, and each decoded result is shown as a long toast.
 */
package com.pelrefen.mcba.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * Opens the camera scanner and shows each code it reads.
 */
public class ScannerFragmentActivity extends FragmentActivity implements ZBarScannerView.ResultHandler {

    private ZBarScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZBarScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set before the camera starts, so the first result already has a receiver.
        // Stopping the camera in onPause releases it whenever the screen leaves the foreground.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Toast.makeText(this, rawResult.getContents(), Toast.LENGTH_LONG).show();
    }
}
