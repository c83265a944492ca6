/*
 * Gives JAX-WS callers the licence web service. It is built from a WSDL location and a service
 * name, and getLicenseServiceSoap returns a proxy for the LicenseServiceSoap port that turns each
 * call into a SOAP request.
 */
package com.wellaza.imagegear.licservices;

import java.net.URL;

import javax.xml.namespace.QName;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebServiceClient;

/**
 * JAX-WS client of the licence web service.
 */
@WebServiceClient(name = "LicenseService", targetNamespace = "http://wellaza.com/licservices/")
public class LicenseService extends Service
{
    public LicenseService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public LicenseServiceSoap getLicenseServiceSoap() {
        return super.getPort(new QName("http://wellaza.com/licservices/", "LicenseServiceSoap"), LicenseServiceSoap.class);
    }
}
