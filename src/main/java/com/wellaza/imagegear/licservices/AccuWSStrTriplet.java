/*
 * Carries one service answer from GenerateLicKey: a status in result plus one string value. The
 * value stays null when the stub refuses a request.
 */
package com.wellaza.imagegear.licservices;

public class AccuWSStrTriplet
{
    private AccuWSResult result;
    private String value1;

    public AccuWSResult getResult() {
        return result;
    }

    public void setResult(AccuWSResult result) {
        this.result = result;
    }

    public String getValue1() {
        return value1;
    }

    public void setValue1(String value1) {
        this.value1 = value1;
    }
}
