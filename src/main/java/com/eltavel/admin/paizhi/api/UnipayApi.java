/*
 * Extends BaseApi with a QR code request taking code and system ids.
 */
package com.eltavel.admin.paizhi.api;

public class UnipayApi extends BaseApi {

    public void getQRcode(String qrCodeId, String systemId) {
    }
}
