package com.wellaza.license;

import java.util.Base64;

class BytesEncoder
{
    String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
