/*
 * Holds the status part of a licence-service answer as three fields, each with a getter and setter
 * so the SOAP layer can fill it.
 */
package com.wellaza.imagegear.licservices;

public class AccuWSResult
{
    /**
     * The test stub refuses requests with a negative code here, which the manager reports as
     * LDK_ERR_INVALID_ACCESS_KEY.
     */
    private int resultCode;
    private String resultClassName;
    private int resultExtraCode;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultClassName() {
        return resultClassName;
    }

    public void setResultClassName(String resultClassName) {
        this.resultClassName = resultClassName;
    }

    public int getResultExtraCode() {
        return resultExtraCode;
    }

    public void setResultExtraCode(int resultExtraCode) {
        this.resultExtraCode = resultExtraCode;
    }
}
