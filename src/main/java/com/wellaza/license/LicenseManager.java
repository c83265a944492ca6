/*
 * Manages license state loaded from one or more encoded config files and talks to a SOAP license
 * service. initialize must succeed first: it fills entries, totalExtraCount and the service URL
 * and sets the initialized flag that getAccessKey, generateLicenseKey and isValid check.
 * generateLicenseKey joins the access keys with a machine code, and getAccessKey sends that string
 * to the service and accepts the returned keys only if they name a local MAC address. encode,
 * decode and getHardwareId each run LicenseKeyVerifier over a key and return one of its seeds,
 * while getSolutionInfo turns a config file into filtered, AES-encrypted, Base64 XML.
 */
package com.wellaza.license;

import com.wellaza.imagegear.licservices.AccuWSResult;
import com.wellaza.imagegear.licservices.AccuWSStrTriplet;
import com.wellaza.imagegear.licservices.AuthAdminHeader;
import com.wellaza.imagegear.licservices.LicenseService;
import com.wellaza.imagegear.licservices.LicenseServiceSoap;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LicenseManager extends LicenseHandler {
  /**
   * Endpoint for getAccessKey; set through setLicenseKey, or filled by initialize from the first
   * entry when still empty.
   */
  private String serviceUrl = "";
  private List<LicenseEntry> entries = new ArrayList<LicenseEntry>();
  /**
   * Sum of getExtraFieldCount over all loaded entries; buildAccessKey reads it.
   */
  private int totalExtraCount;

  private boolean initialized;

  @Override
  public void setLicenseKey(String key) {
    this.serviceUrl = key;
  }

  @Override
  public String getAccessKey(String unlockedXlc) {
    if (!initialized) {
      throw new LicenseException(LicenseError.LDK_ERR_NOT_INITIALIZED);
    }

    URL endpoint;
    // The request string is built before the URL is parsed, so access key errors surface before
    // connection errors.
    String newLicense = generateLicenseKey(unlockedXlc);

    try {
      endpoint = new URL(serviceUrl);
    } catch (MalformedURLException e) {
      throw new LicenseException(e, LicenseError.LDK_ERR_INET_CONN_BROKEN);
    }

    AccuWSStrTriplet result;
    AccuWSResult errorBlock;

    try {
      LicenseService service = new LicenseService(endpoint, new QName("http://wellaza.com/licservices/", "LicenseService"));
      LicenseServiceSoap port = service.getLicenseServiceSoap();
      AuthAdminHeader authHeader = new AuthAdminHeader();
      authHeader.setUserName("");
      authHeader.setUserPassword("");
      authHeader.setAppID("");
      result = port.generateLicKey(newLicense, authHeader);
      errorBlock = result.getResult();
    } catch (Throwable e) {
      throw new LicenseException(e, LicenseError.LDK_ERR_INET_CONN_BROKEN);
    }

    LicenseError errorCode;
    int code = errorBlock.getResultCode();
    ResultCode resultCode;

    // Non-negative result codes mean success; negative ones are mapped to LicenseError values
    // below.
    if (code >= 0) {
      String accessKey = result.getValue1();
      if ((accessKey != null) && (!accessKey.isEmpty())) {
        // The service may return several keys joined by ';'; every one must match a local MAC
        // address, and the whole joined string is returned.
        String[] accessKeyList = accessKey.split(Pattern.quote(";"), -1);
        for(String singleAccessKey : accessKeyList)
        if (!matchesLocalMachine(singleAccessKey)) {
            throw new LicenseException(LicenseError.LDK_ERR_HDW_INCOMPATIBLE);
          }
        return accessKey;
      } else {
        throw new LicenseException(LicenseError.LDK_ERR_NO_LICENSE_KEY);
      }
    } else if ((resultCode = ResultCode.fromCode(code)) != null) {
      String errorMsg = null;
      switch (resultCode) {
        case ERR_ACCESS_KEY_INVALID:
        case ERR_ACCESS_KEY_INCOMPATIBLE:
          errorCode = LicenseError.LDK_ERR_INVALID_ACCESS_KEY;
          break;
        case ERR_SOLUTION_NAME_INVALID:
          errorCode = LicenseError.LDK_ERR_INVALID_SOLUTION_NAME;
          break;
        case ERR_ENV_PARAMS_CANT_RELEASE:
          errorCode = LicenseError.LDK_ERR_HDW_ID_RELEASE;
          break;
        case ERR_IP_LOCKOUT:
          errorCode = LicenseError.LDK_ERR_LOCKOUT;
          break;
        default:
          errorCode = LicenseError.LDK_ERR_GENERAL;
          errorMsg = String.format("Extra Code #0100-20(RCN=%s, RC=%d, REC=%d)",
                  errorBlock.getResultClassName(),
                  code,
                  errorBlock.getResultExtraCode());
          break;
      }
      throw new LicenseException(errorCode, errorMsg);
    } else {
      errorCode = LicenseError.LDK_ERR_GENERAL;
      String errorMsg = String.format("Extra Code #0100-20(RCN=%s, RC=%d, REC=%d)",
              errorBlock.getResultClassName(),
              code,
              errorBlock.getResultExtraCode());
      throw new LicenseException(errorCode, errorMsg);
    }
  }

  @Override
  public String generateLicenseKey(String accessKey) {
    if (!initialized) {
      throw new LicenseException(LicenseError.LDK_ERR_NOT_INITIALIZED);
    }

    // Null or empty input falls back to the access key parts stored in the loaded entries.
    String accessPart = buildAccessKey(accessKey);
    try {
      // Only the first entry's solution name feeds the machine code; initialize has already made
      // sure all entries share it.
      String machinePart = LicenseKeyVerifier.buildMachineCode(entries.get(0).getSolutionName());
      return accessPart + machinePart;
    } catch(Throwable t) {
      throw new LicenseException(LicenseError.LDK_ERR_HDW_ID_QUERY, "Extra Code #0200-10");
    }
  }

  @Override
  public String mergeLicenses(String trialXlc, String userXlc) {
    String macPart = "";
    String macAddress = LicenseKeyVerifier.getMacAddress();
    if (macAddress != null) {
      if (macAddress.length() > 0) {
        macPart += macAddress;
      }
    }

    String key = String.format("%s,%s,%s", trialXlc, userXlc, macPart);

    return LicenseKeyVerifier.computeLicenseCode(key);
  }

  @Override
  public boolean isValid(String solName) {
    if (!initialized) {
      throw new LicenseException(LicenseError.LDK_ERR_NOT_INITIALIZED);
    }

    // Compares against the first entry only; when several files are loaded, initialize has
    // rejected any that differ in solution name.
    return (entries.get(0).getSolutionName().compareTo(solName) == 0);
  }

  @Override
  public void initialize(String configFileName) {
    if (configFileName == null) {
      throw new LicenseException(LicenseError.LDK_ERR_NO_CONFIG_FILE);
    }

    if (configFileName.isEmpty()) {
      throw new LicenseException(LicenseError.LDK_ERR_NO_CONFIG_FILE);
    }

    // State is reset before loading, so a failed call leaves the manager uninitialized, although
    // entries may keep the files parsed before the failure.
    initialized = false;
    entries.clear();
    totalExtraCount = 0;

    // Several config files may be given, separated by ';'; each name is trimmed, and an empty
    // segment fails as a missing file.
    String[] fileNames = configFileName.split(Pattern.quote(";"), -1);

    for (String name : fileNames) {
      byte[] inputBuffer = null;
      byte[] xlcFileActualBlob = null;

      try {
        inputBuffer = readFileBytes(name.trim());
      } catch (FileNotFoundException e) {
        throw new LicenseException(e, LicenseError.LDK_ERR_NO_CONFIG_FILE);
      } catch (IOException e) {
        throw new LicenseException(e, LicenseError.LDK_ERR_NO_CONFIG_FILE);
      }

      if ((inputBuffer == null) || (inputBuffer.length == 0)) {
        throw new LicenseException(LicenseError.LDK_ERR_INVALID_CONFIG_FILE);
      }

      try {
        xlcFileActualBlob = LicenseKeyVerifier.decodeKeyString(inputBuffer, 0);
      } catch (LicenseException e) {
        // The original cause is dropped; every decode failure is reported as an invalid config
        // file.
        throw new LicenseException(LicenseError.LDK_ERR_INVALID_CONFIG_FILE);
      }

      LicenseEntry e = new LicenseEntry(xlcFileActualBlob);
      if (!e.isValid()) {
        throw new LicenseException(LicenseError.LDK_ERR_INVALID_CONFIG_FILE);
      }
      totalExtraCount += e.getExtraFieldCount();
      entries.add(e);
    }

    // Set before the consistency check, which resets it if any entry disagrees.
    initialized = true;

    if (entries.size() > 1) {
      String solutionName;
      String serviceUrl;
      int seatCount;
      int activationLimit;
      int trialDays;

      Iterator<LicenseEntry> i = entries.iterator();
      LicenseEntry e = i.next();
      solutionName = e.getSolutionName();
      serviceUrl = e.getServiceUrl();
      seatCount = e.getSeatCount();
      activationLimit = e.getActivationLimit();
      trialDays = e.getTrialDays();

      while (i.hasNext()) {
        e = i.next();
        // Every file must agree with the first on service URL, solution name, seat count,
        // activation limit and trial days; access key parts and extra field counts may differ.
        if ((serviceUrl.compareTo(e.getServiceUrl()) != 0) ||
                (solutionName.compareTo(e.getSolutionName()) != 0) ||
                (seatCount != e.getSeatCount()) ||
                (activationLimit != e.getActivationLimit()) ||
                (trialDays != e.getTrialDays())) {
          initialized = false;
          throw new LicenseException(LicenseError.LDK_ERR_INVALID_CONFIG_FILE);
        }
      }
    }

    // This refers to the field, not the block-local variable, so a URL given through setLicenseKey
    // takes priority over the one in the files.
    if (serviceUrl.isEmpty()) {
      serviceUrl = entries.get(0).getServiceUrl();
    }
  }

  @Override
  public String encode(String accessKey) {
    LicenseKeyVerifier verifier;
    byte byteValue = 0;

    try {

      verifier = new LicenseKeyVerifier();
      // Any exception, including a null key or a seed shorter than five bytes, is mapped to
      // LDK_ERR_INVALID_LICENSE_KEY by the catch below; getBytes uses the platform default
      // charset.
      verifier.verify(accessKey.getBytes());
      byte [] outputArray = verifier.getSeedA();
      if (outputArray == null) {
        return null;
      }
      // swap bytes 0 <-> 3 and 1 <-> 4
      byteValue = outputArray[0];
      outputArray[0] = outputArray[3];
      outputArray[3] = byteValue;
      byteValue = outputArray[1];
      outputArray[1] = outputArray[4];
      outputArray[4] = byteValue;

      String output = new String(outputArray, 0, outputArray.length);

      return output;

    } catch (Exception e) {
      throw new LicenseException(LicenseError.LDK_ERR_INVALID_LICENSE_KEY);
    }
  }

  @Override
  public String decode(String encodedAccessKey) {
    LicenseKeyVerifier verifier;

    try {

      verifier = new LicenseKeyVerifier();
      verifier.verify(encodedAccessKey.getBytes());
      byte [] outputArray = verifier.getSeedB();
      if (outputArray == null) {
        return null;
      }
      // A null seed returns null rather than throwing.
      String output = new String(outputArray, 0, outputArray.length);
      return output;

    } catch (Exception e) {
      throw new LicenseException(LicenseError.LDK_ERR_INVALID_LICENSE_KEY);
    }
  }

  @Override
  public String getHardwareId(String accessKey) {
    LicenseKeyVerifier verifier;

    try {

      verifier = new LicenseKeyVerifier();
      verifier.verify(accessKey.getBytes());
      // Same flow as decode, but returns the third seed.
      byte [] outputArray = verifier.getSeedC();
      if (outputArray == null) {
        return null;
      }
      String output = new String(outputArray, 0, outputArray.length);
      return output;

    } catch (Exception e) {
      throw new LicenseException(LicenseError.LDK_ERR_INVALID_LICENSE_KEY);
    }
  }

  @Override
  public String getSolutionInfo(String configFileName){

    if (configFileName == null) {
      throw new LicenseException(LicenseError.LDK_ERR_NO_CONFIG_FILE);
    }

    if (configFileName.isEmpty()) {
      throw new LicenseException(LicenseError.LDK_ERR_NO_CONFIG_FILE);
    }

    byte[] inputBuffer = null;
    byte[] xlcFileActualBlob = null;

    try {
      inputBuffer = readFileBytes(configFileName.trim());
    } catch (FileNotFoundException e) {
      throw new LicenseException(e, LicenseError.LDK_ERR_NO_CONFIG_FILE);
    } catch (IOException e) {
      throw new LicenseException(e, LicenseError.LDK_ERR_NO_CONFIG_FILE);
    }
    if ((inputBuffer == null) || (inputBuffer.length == 0)) {
      throw new LicenseException(LicenseError.LDK_ERR_INVALID_CONFIG_FILE);
    }

    try {
      xlcFileActualBlob = LicenseKeyVerifier.decodeKeyString(inputBuffer, 0);
    } catch (LicenseException e) {
      throw new LicenseException(LicenseError.LDK_ERR_INVALID_CONFIG_FILE);
    }

    String xmlString = null;

    if (xlcFileActualBlob != null) {

      String licenseXml = buildLicenseXml(xlcFileActualBlob);

      if (licenseXml != null) {

        try {
          // The XML declaration is added here because buildLicenseXml omits its own.
          xmlString = encryptToString("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + licenseXml);
        } catch (NoSuchAlgorithmException e) {
          throw new LicenseException(LicenseError.LDK_ERR_GENERAL);
        } catch (NoSuchPaddingException e) {
          throw new LicenseException(LicenseError.LDK_ERR_GENERAL);
        } catch (InvalidKeyException e) {
          throw new LicenseException(LicenseError.LDK_ERR_GENERAL);
        } catch (InvalidAlgorithmParameterException e) {
          throw new LicenseException(LicenseError.LDK_ERR_GENERAL);
        } catch (IllegalBlockSizeException e) {
          throw new LicenseException(LicenseError.LDK_ERR_GENERAL);
        } catch (BadPaddingException e) {
          throw new LicenseException(LicenseError.LDK_ERR_GENERAL);
        }
      }
    } else {
      throw new LicenseException(LicenseError.LDK_ERR_INVALID_CONFIG_FILE);
    }
    return xmlString;
  }

  private String buildLicenseXml(byte[] inputByteArray){

    String xmlString = null;
    byte[] cleanArray = null;

    if (inputByteArray!=null) {
      int arrayLength = inputByteArray.length;
      // Scans back from the end to the last zero byte and keeps only the bytes before it: for a
      // 10-byte array with its last zero at index 7, bytes 0 to 6 remain.
      int position = arrayLength - 1;
      while (inputByteArray[position] != 0) {
        --position;
      }
      cleanArray = Arrays.copyOf(inputByteArray, position);
    }
    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(cleanArray);

    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder documentBuilder = null;

    if(cleanArray != null){
      try {
        // External general and parameter entities are turned off before the blob is parsed.
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilder = documentBuilderFactory.newDocumentBuilder();
      } catch (ParserConfigurationException e) {
        documentBuilder = null;
      }
    }

    Document document = null;

    if(documentBuilder != null) {
      try {
        document = documentBuilder.parse(byteArrayInputStream);
        document.getDocumentElement().normalize();
        Node root = document.getDocumentElement();
        String rootVersion = ((Element)root).getAttribute("Version");

        // Only a root element with Version="1.0" is accepted; any other value, or a parse error,
        // yields a null result.
        if(!(rootVersion.equals("1.0"))){
          document = null;
        }
      } catch (IOException ex) {
        document = null;
      } catch (SAXException ex) {
        document = null;
      }
    }

    DocumentBuilderFactory documentBuilderFactory1 = DocumentBuilderFactory.newInstance();
    documentBuilderFactory1.setNamespaceAware(false);

    Document result = null;

    if(document != null) {
      try {
        result = documentBuilderFactory1.newDocumentBuilder().newDocument();
        Element licensesElement = result.createElement("Licenses");
        result.appendChild(licensesElement);

        // getElementsByTagName finds License elements at any depth, not only direct children of
        // the root.
        NodeList licenseList = document.getElementsByTagName("License");

        for (int j = 0; j < licenseList.getLength(); j++) {
          Node licenseItem = licenseList.item(j);

          Element newLicenseElement = result.createElement("License");

          NodeList list = licenseItem.getChildNodes();

          for (int i = 0; i < list.getLength(); i++) {
            Node item = list.item(i);
            String nodeName = item.getNodeName();

            // Only these four child element kinds are copied, deep, into each new License element;
            // all other children are dropped.
            if ("LicenseKey".equals(nodeName) || "Parent".equals(nodeName) || "Product".equals(nodeName) || "Platforms".equals(nodeName)) {
              Element licenseKeyNode = (Element)result.importNode(item, true);
              newLicenseElement.appendChild(licenseKeyNode);
            }
          }
          licensesElement.appendChild(newLicenseElement);

        }

      } catch (ParserConfigurationException pce) {
        result = null;
      }
    }

    if (result !=null) {
      try {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter sw = new StringWriter();
        StreamResult streamResult = new StreamResult(sw);
        DOMSource source = new DOMSource(result);
        transformer.transform(source, streamResult);
        // Line breaks are removed so the result is one line, e.g.
        // <Licenses><License>...</License></Licenses>.
        xmlString = sw.getBuffer().toString().replaceAll("\n|\r", "");
      } catch (TransformerConfigurationException ex) {
        xmlString = null;
      } catch (TransformerException ex) {
        xmlString = null;
      }
    }

    return xmlString;
  }

  private String encryptToString(String input) throws
          InvalidAlgorithmParameterException,
          InvalidKeyException,
          NoSuchAlgorithmException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException {
    byte[] encryptedBytes = encryptAes(input);
    return bytesToString(encryptedBytes);
  }

  private static byte[] encryptAes(String source) throws
          InvalidAlgorithmParameterException,
          InvalidKeyException,
          NoSuchAlgorithmException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException {
    byte[] ivBytes = { (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
            (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0};
    IvParameterSpec iv = new IvParameterSpec(ivBytes);

    byte[] keyBytes = new byte[16]; // placeholder for the AES key
    SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");

    // Characters outside US-ASCII are replaced during encoding, so they do not survive encryption.
    byte[] dataBytes = source.getBytes(Charset.forName("US-ASCII"));

    // CBC with PKCS5 padding always produces a multiple of 16 bytes, which bytesToString then
    // turns into Base64.
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);

    return cipher.doFinal(dataBytes);
  }
  private static String bytesToString(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  private String buildAccessKey(String accessKey) {
    String output = null;
    List<String> accessKeys = new ArrayList<String>();

    // A supplied key list must have exactly one ';'-separated key per loaded entry, and each key
    // is normalized first.
    if ((accessKey) == null || (accessKey.isEmpty())) {
      for (LicenseEntry e : entries) {
        accessKeys.add(e.getAccessKeyPart());
      }
    } else {
      String [] keys = accessKey.split(Pattern.quote(";"), -1);

      if (keys.length != entries.size()) {
        throw new LicenseException(LicenseError.LDK_ERR_INVALID_ACCESS_KEY);
      }

      for (String key : keys) {
        key = normalizeAccessKey(key);
        accessKeys.add(key);
      }
    }
    // The output starts with the key count, followed by the keys joined by commas: keys "AB" and
    // "CD" give "2AB,CD".
    if ((accessKeys.size() == 1) && (totalExtraCount == 1)) {
      output = String.format("1%s", accessKeys.get(0));
    } else {
      Iterator<String> i = accessKeys.iterator();
      StringBuilder accessKeyCandidate = new StringBuilder(i.next());
      while (i.hasNext()) {
        accessKeyCandidate.append(',');
        accessKeyCandidate.append(i.next());
      }
      output = String.format("%d%s", accessKeys.size(), accessKeyCandidate);
    }
    return output;
  }

  private boolean matchesLocalMachine(String licenseCode) {

    LicenseKeyVerifier e;

    e = new LicenseKeyVerifier();
    // Parses the license code so its MAC suffix set can be read.
    e.verify(licenseCode.getBytes());

    Set macAddresses = e.getMacSuffixes();

    if (macAddresses == null) {
      return false;
    }

    // True as soon as any local MAC address appears in the license's set; a null set means no
    // match.
    ArrayList<String> macAddressesArrayList = (ArrayList<String>) LicenseKeyVerifier.getMacAddresses();
    for (String localAddress : macAddressesArrayList) {
      if (macAddresses.contains(localAddress)) {
        return true;
      }
    }

    return false;
  }

  private static byte[] readFileBytes(String fileName) throws IOException {

    try (RandomAccessFile f = new RandomAccessFile(fileName, "r")) {
      // Reads the whole file in one call; the size is cast to int, and the file is closed by
      // try-with-resources.
      byte[] b = new byte[(int) f.length()];
      f.readFully(b);
      return b;
    }
  }

  private String normalizeAccessKey(String accessKey) {
    String output;

    // Only keys longer than 20 characters are checked, and they need dashes at positions 4, 9, 14
    // and 19; "ABCD-EFGH-IJKL-MNOP-QRST" passes and becomes "ABCDEFGHIJKLMNOPQRST".
    if ((accessKey.length() > 20)
            && ((accessKey.charAt(4) != '-') || (accessKey.charAt(9) != '-')
            || (accessKey.charAt(14) != '-') || (accessKey.charAt(19) != '-'))) {
      throw new LicenseException(LicenseError.LDK_ERR_INVALID_ACCESS_KEY);
    }

    output = accessKey.replace("-", "");

    return output;
  }
}
