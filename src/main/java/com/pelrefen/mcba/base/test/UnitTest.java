/*
 * Minimal test base. affirm adds a failure entry, tagged with the static testID, to the shared
 * errors list.
 */
package com.pelrefen.mcba.base.test;

import java.util.ArrayList;

public class UnitTest {

    static String testID;

    protected void setup() { }
    protected void cleanup() { }
    protected final void affirm(boolean b) { if (!b) errors.add("failed: " + testID); }

    static ArrayList errors = new ArrayList();

}
