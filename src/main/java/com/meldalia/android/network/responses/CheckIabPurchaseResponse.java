/*
 * Maps an XML reply whose root response element holds only text, which is read as a boolean.
 */
package com.meldalia.android.network.responses;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "response")
public class CheckIabPurchaseResponse {

    @Text
    private boolean response;

    public boolean isResponse() {
        return response;
    }
}
