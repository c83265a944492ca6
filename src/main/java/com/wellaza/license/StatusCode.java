package com.wellaza.license;

    public enum StatusCode
    {
        //No errors.
        SUCCESS(0x0000),
        /// ImageGear is not licensed.
        NOT_LICENSED(0x0001),
        /// Feature not implemented yet.
        NOT_IMPLEMENTED_YET(0x0002),
        /// Error For parameters.
        PARAMETER_HAS_INVALID_VALUE(0x0003),
        /// Don't know how to deal with types.
        INVALID_TYPE(0x0004),
        /// E.g. cannot multiply objects of
        /// different types.
        VALUES_ARE_INCOMPATIBLE(0x0005),
        /// Already has an owner.
        OWNER_ALREADY_ASSIGNED(0x0006),
        /// No owner is assigned.
        OWNER_NOT_ASSIGNED(0x0007),
        //   cyclic reference
        CYCLIC_REFERENCE(0x0008),
        /// Invalid bit count for format.
        INVALID_BITCOUNT_FOR_FORMAT(0x0009),
        /// Invalid header for format.
        INVALID_HEADER_FOR_FORMAT(0x000A),
        /// Invalid resolution value for format.
        INVALID_RESOLUTION_VALUE_FOR_FORMAT(0x000B),
        /// Cannot auto-detect format from
        /// the image header.
        CANT_DETECT_FORMAT(0x000C),
        /// We don't know how to interpret
        /// format data so we can't operate.
        CANT_FIND_FORMAT(0x000D),
        /// We already added the format
        /// so we can't re-add it.
        FORMAT_ALREADY_ADDED(0x000E),
        /// Invalid compression.
        INVALID_COMPRESSION(0x000F),
        /// Page not exist.
        PAGE_NOT_PRESENT(0x0010),
        /// Tile not exist.
        TILE_NOT_PRESENT(0x0011),
        /// Can't read pixels in pixel format
        /// or source image has other problems.
        CANT_READ_PIXELS(0x0012),
        /// Invalid image dimension.
        INVALID_IMAGE_DIMENSIONS(0x0013),
        /// Invalid image tile dimension.
        INVALID_IMAGE_TILE_DIMENSIONS(0x0014),
        /// Cannot save image in format.
        CANT_SAVE_FORMAT(0x0015),
        /// Invalid compressed data.
        INVALID_COMPRESSED_DATA(0x0016),
        /// Data stream incomplete.
        DATA_STREAM_INCOMPLETE(0x0017),
        /// Look up table is invalid.
        INVALID_LOOK_UP_TABLE(0x0018),
        /// Thumbnail not present.
        THUMBNAIL_NOT_PRESENT(0x0019),
        /// ImageProcessing functions not
        /// applicable to DIBAccess/PackedDIB.
        IP_FUNCTION_NOT_APPLICABLE_TO_DIB(0x001A),
        /// PDF generic error
        PDF_FAILURE(0x001B),
        /// JPEG2000 generic error
        JPEG2K_FAILURE(0x001C),
        /// TWAIN generic failure.
        TWAIN_FAILURE(0x001D),
        /// Operation canceled by user.
        TWAIN_OPERATION_CANCELED(0x001E),
        /// Operation canceled by an event.
        TWAIN_OPERATION_CANCELED_BY_EVENT(0x001F),
        /// Recognition generic error
        REC_FAILURE(0x0020),
        /// Recognition Engine error
        REC_ENGINE_FAILURE(0x0021),
        /// Cannot import an image with horizontal
        /// or vertical resolution of zero.
        REC_ZERO_RESOLUTION(0x0022),
        /// ImageGear Pro unknown error.
        INTERNAL_FAILURE(0x0023),
        /// Cannot read ColorSpaces profile.
        CANT_READ_PROFILE(0x0024),
        /// ColorSpaces error.
        PROFILE_CONVERSION_FAILED(0x0025),
        /// Wrong metadata format.
        WRONG_METADATA_FORMAT(0x0026),
        /// Cannot load dynamic library.
        CANT_LOAD_LIBRARY(0x0027),
        ///Requires an 8-bit gray-scale image with one channel
        REQUIRE_8BIT_GRAYSCALE_1CHANNEL(0x0028),
        ///Requires an 8, 16 or 32-bit gray-scale image with one channel
        REQUIRE_8_16_32BIT_GRAYSCALE_1CHANNEL(0x0029),
        /// Invalid complex object.
        INVALID_COMPLEX_OBJECT(0x002A),
        /// Support for FFTW is not initialized
        FFTW_NOT_INITIALIZED(0x002B),
        /// Special color is unknown
        SPOT_COLOR_IS_UNKNOWN(0x002C),
        /// Cannot add a color to the color book
        CANT_ADD_COLOR_TO_COLORBOOK(0x002D),
        /// Cannot create the color book
        CANT_CREATE_COLORBOOK(0x002E),

        /// MedC generic error
        MEDC_FAILURE(0x002F),

        /// Barcode generic error
        BARCODE_FAILURE(0x0030),

        /// Color Spaces DLL is not loaded
        CMS_LIBRARY_NOT_LOADED(0x0031),

        /// Wrong argument.
        WRONG_ARGUMENT(0x0032),

        /// Clipboard Data error.
        CLIPBOARD_DATA_ERROR(0x0033),

        //! XML error.
        XML_ERROR(0x0034),

        ///InputStream has no more bytes
        /// to read.
        EOF_EXCEPTION(0x0035),

        /// Exception occured during
        /// reading from/writing to stream.
        IO_EXCEPTION(0x0036),

        /// The operation is not supported
        NOT_SUPPORTED_EXCEPTION(0x0037);

                private StatusCode(int code) {
                    this.code = code;
                    getCodeMap().put(code, this);
                }

                public int getCode() {
                    return code;
                }

                public static StatusCode fromCode(int code) {
                    return (StatusCode) getCodeMap().get(code);
                }

                private int code;





                private static java.util.HashMap codeMap;

                private static synchronized java.util.HashMap getCodeMap() {
                    if (codeMap == null) {
                        codeMap = new java.util.HashMap();
                    }
                    return codeMap;
                }


    }
