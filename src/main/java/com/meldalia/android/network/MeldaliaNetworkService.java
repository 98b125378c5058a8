/*
 * Declares the single Retrofit endpoint, a form-encoded POST whose three fields carry the product
 * id and the receipt data; the XML reply is parsed into CheckIabPurchaseResponse.
 */
package com.meldalia.android.network;

import com.meldalia.android.network.responses.CheckIabPurchaseResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface MeldaliaNetworkService {

    @FormUrlEncoded
    @POST("services.php/appleservices/checkPurchaseWithCidAndroid")
    public Call<CheckIabPurchaseResponse> checkIabPurchase(
            @Field("product_id") String product_id,
            @Field("receiptdata") String receiptData,
            @Field("receiptdata_plaintext") String receiptDataPlaintext
    );

}
