/* Stand-in for the ZBar barcode scanner (its camera decoding needs native libraries): a decoded code. */
package me.dm7.barcodescanner.zbar;

/** The text of a decoded barcode. */
public class Result {

    private String contents;

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
