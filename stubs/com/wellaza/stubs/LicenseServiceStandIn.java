/*
 * Stand-in for the licence web service, for tests and the README's example.
 * It is not the real server: it publishes the LicenseServiceSoap port with
 * jakarta.xml.ws.Endpoint at http://localhost:PORT/LicenseService (WSDL at ?wsdl)
 * and refuses every request with ResultCode -50 (ERR_ACCESS_KEY_INVALID). It issues no keys.
 *
 * Start: java -cp "target/classes:target/dependency/*" stubs/com/wellaza/stubs/LicenseServiceStandIn.java PORT
 */
package com.wellaza.stubs;

import com.wellaza.imagegear.licservices.AccuWSResult;
import com.wellaza.imagegear.licservices.AccuWSStrTriplet;
import com.wellaza.imagegear.licservices.AuthAdminHeader;
import com.wellaza.imagegear.licservices.LicenseServiceSoap;

import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;

@WebService(serviceName = "LicenseService", portName = "LicenseServiceSoap",
        targetNamespace = "http://wellaza.com/licservices/",
        endpointInterface = "com.wellaza.imagegear.licservices.LicenseServiceSoap")
public class LicenseServiceStandIn implements LicenseServiceSoap
{
    static final int ERR_ACCESS_KEY_INVALID = -50;

    @Override
    public AccuWSStrTriplet generateLicKey(String license, AuthAdminHeader header) {
        AccuWSResult result = new AccuWSResult();
        result.setResultCode(ERR_ACCESS_KEY_INVALID);
        result.setResultClassName("LicenseServiceStandIn");
        AccuWSStrTriplet answer = new AccuWSStrTriplet();
        answer.setResult(result);
        return answer;
    }

    public static Endpoint start(int port) {
        return Endpoint.publish("http://localhost:" + port + "/LicenseService", new LicenseServiceStandIn());
    }

    public static void main(String[] args) {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("Licence service stand-in at http://localhost:" + port + "/LicenseService?wsdl");
    }
}
