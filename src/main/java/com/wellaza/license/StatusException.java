package com.wellaza.license;

/**
 * Status exception.
 */
public final class StatusException extends RuntimeException
{
    private StatusCode status = StatusCode.fromCode(0);

    public StatusCode getStatus() {
        return status;
    }

    public void setStatus(StatusCode status) {
        this.status = status;
    }



    private int value1;

    public int getValue1() {
        return value1;
    }

    public void setValue1(int value1) {
        this.value1 = value1;
    }



    private int value2;

    public int getValue2() {
        return value2;
    }

    public void setValue2(int value2) {
        this.value2 = value2;
    }

    private static final long serialVersionUID = 1L;

    private static String[] messages = new String[StatusCode.values().length];
    static {
        messages[StatusCode.INTERNAL_FAILURE.getCode()] = "ImageGear internal failure.";
        messages[StatusCode.NOT_LICENSED.getCode()] = "ImageGear not licensed.";
        messages[StatusCode.NOT_IMPLEMENTED_YET.getCode()] = "Feature not implemented yet.";
        messages[StatusCode.PARAMETER_HAS_INVALID_VALUE.getCode()] = "Errors for incoming parameters.";
        messages[StatusCode.INVALID_TYPE.getCode()] = "Objects of such types are not allowed to be operated.";
        messages[StatusCode.VALUES_ARE_INCOMPATIBLE.getCode()] = "Value of one type can't be confronted with value of another type.";
        messages[StatusCode.OWNER_ALREADY_ASSIGNED.getCode()] = "Object already has owner/parent in parent-child relationships.";
        messages[StatusCode.OWNER_NOT_ASSIGNED.getCode()] = "Object has no owner in parent-child relationships.";
        messages[StatusCode.CYCLIC_REFERENCE.getCode()] = "In tree structures cycles not allowed.";
        messages[StatusCode.INVALID_BITCOUNT_FOR_FORMAT.getCode()] = "Invalid bit count for file format.";
        messages[StatusCode.INVALID_HEADER_FOR_FORMAT.getCode()] = "Invalid header in file format.";
        messages[StatusCode.CANT_DETECT_FORMAT.getCode()] = "File format unrecognized.";
        messages[StatusCode.CANT_FIND_FORMAT.getCode()] = "Failed to find requested format.";
        messages[StatusCode.FORMAT_ALREADY_ADDED.getCode()] = "Format already registered.";
        messages[StatusCode.INVALID_COMPRESSION.getCode()] = "Invalid compression.";
        messages[StatusCode.PAGE_NOT_PRESENT.getCode()] = "Page not exist.";
        messages[StatusCode.TILE_NOT_PRESENT.getCode()] = "Tile not exist.";
        messages[StatusCode.CANT_READ_PIXELS.getCode()] = "Unable to read pixels.";
        messages[StatusCode.INVALID_IMAGE_DIMENSIONS.getCode()] = "Image has invalid dimensions.";
        messages[StatusCode.INVALID_IMAGE_TILE_DIMENSIONS.getCode()] = "Image tile has invalid dimensions.";
        messages[StatusCode.CANT_SAVE_FORMAT.getCode()] = "Unable to save in specified format.";
        messages[StatusCode.INVALID_COMPRESSED_DATA.getCode()] = "Compressed data is invalid.";
        messages[StatusCode.DATA_STREAM_INCOMPLETE.getCode()] = "Data stream is incomplete.";
        messages[StatusCode.INVALID_LOOK_UP_TABLE.getCode()] = "Look up table is invalid.";
        messages[StatusCode.THUMBNAIL_NOT_PRESENT.getCode()] = "This image does not contain a thumbnail.";
        messages[StatusCode.IP_FUNCTION_NOT_APPLICABLE_TO_DIB.getCode()] = "Image processing function not applicable to given page.";
        messages[StatusCode.PDF_FAILURE.getCode()] = "PDF library generic failure.";
        messages[StatusCode.JPEG2K_FAILURE.getCode()] = "JPEG2k generic failure.";
        messages[StatusCode.TWAIN_FAILURE.getCode()] = "TWAIN generic failure.";
        messages[StatusCode.TWAIN_OPERATION_CANCELED.getCode()] = "Operation canceled by user.";
        messages[StatusCode.REC_FAILURE.getCode()] = "Recognition generic failure.";
        messages[StatusCode.REC_ENGINE_FAILURE.getCode()] = "Recognition engine failure.";
        messages[StatusCode.REC_ZERO_RESOLUTION.getCode()] = "Cannot import an image with zero resolution.";
        messages[StatusCode.WRONG_METADATA_FORMAT.getCode()] = "Wrong metadata format.";
        messages[StatusCode.CANT_LOAD_LIBRARY.getCode()] = "Cannot load the library.";
        messages[StatusCode.REQUIRE_8BIT_GRAYSCALE_1CHANNEL.getCode()] = "Require 8bit gray-scale image with one channel";
        messages[StatusCode.REQUIRE_8_16_32BIT_GRAYSCALE_1CHANNEL.getCode()] = "Require 8, 16 or 32bit gray-scale image with one channel";
        messages[StatusCode.INVALID_COMPLEX_OBJECT.getCode()] = "Invalid complex object.";
        messages[StatusCode.FFTW_NOT_INITIALIZED.getCode()] = "Support for FFTW is not initialized!";
        messages[StatusCode.SPOT_COLOR_IS_UNKNOWN.getCode()] = "Spot color of extra channel is unknown.";
        messages[StatusCode.MEDC_FAILURE.getCode()] = "MedC generic failure.";
        messages[StatusCode.CMS_LIBRARY_NOT_LOADED.getCode()] = "Color Spaces DLL is not loaded.";
        messages[StatusCode.NOT_SUPPORTED_EXCEPTION.getCode()] = "The operation is not supported";
    }

    public static void throwWithValues(StatusCode status, String message, int value1, int value2)
    {
	String newMessage = String.format("%1$s Value1:%2$s, Value2:%3$s.",
						message, value1, value2);
        throw new StatusException(status, newMessage, value1, value2);
    }

    public static void throwWithValue(StatusCode status, String message, int value1)
    {
	String newMessage = String.format("%1$s Value1:%2$s.", message, value1);
        throw new StatusException(status, newMessage, value1);
    }

    public static void throwWithCause(StatusCode status, Exception cause)
    {
        String msg = stackTraceToString(cause);
        throw new StatusException(status, msg);
    }

    public static void throwWithMessage(StatusCode status, String message)
    {
        throw new StatusException(status, message);
    }

    public static void throwStatus(StatusCode status)
    {
        throw new StatusException(status);
    }

    private StatusException(StatusCode status) {
        super(messages[status.getCode()]);
        this.setStatus(status);
    }

    private StatusException(StatusCode status, String message) {
        super(message);
        this.setStatus(status);
    }

    private StatusException(StatusCode status, String message, int v1) {
        super(message);
        this.setStatus(status);
        this.setValue1(v1);
    }

    private StatusException(StatusCode status, String message, int v1, int v2) {
        super(message);
        this.setStatus(status);
        this.setValue1(v1);
        this.setValue2(v2);
    }

    private static String stackTraceToString(Throwable e) {
        java.io.StringWriter sw = new java.io.StringWriter();
        java.io.PrintWriter pw = new java.io.PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }
}
