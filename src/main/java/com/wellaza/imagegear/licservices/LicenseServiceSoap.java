/*
 * Declares the single GenerateLicKey operation of the licence SOAP port. The licence string
 * travels in the body and the admin credentials travel as a header. The reply is a status plus one
 * string. JAX-WS matches calls to the service by these operation, parameter and namespace names.
 */
package com.wellaza.imagegear.licservices;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;

/**
 * The SOAP port of the licence web service.
 */
@WebService(name = "LicenseServiceSoap", targetNamespace = "http://wellaza.com/licservices/")
public interface LicenseServiceSoap
{
    @WebMethod(operationName = "GenerateLicKey")
    @WebResult(name = "GenerateLicKeyResult", targetNamespace = "http://wellaza.com/licservices/")
    AccuWSStrTriplet generateLicKey(
            @WebParam(name = "license", targetNamespace = "http://wellaza.com/licservices/") String license,
            @WebParam(name = "AuthAdminHeader", targetNamespace = "http://wellaza.com/licservices/", header = true) AuthAdminHeader header);
}
