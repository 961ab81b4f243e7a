/* Stand-in for the ZBar barcode scanner (its camera decoding needs native libraries): a plain frame. */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A camera view that reports decoded barcodes. No camera is driven here:
 * {@link #handleDecoded} stands for the camera decoding a code.
 */
public class ZBarScannerView extends FrameLayout {

    /** Told about each decoded barcode. */
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean cameraStarted;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public ZBarScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /** The camera decoded a code: hands it to the handler while the camera is started. */
    public void handleDecoded(Result result) {
        if (cameraStarted && resultHandler != null) {
            resultHandler.handleResult(result);
        }
    }
}
