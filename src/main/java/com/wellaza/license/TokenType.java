package com.wellaza.license;

enum TokenType
{
    IDENL       (0x101),
    HEXL        (0x102),
    INTL        (0x103),
    DATEL       (0x104),
    FLOATL      (0x105),
    STRINGL     (0x106),
    ENDL        (0x107),
    BOOLL       (0x108);

    private TokenType(int value) {
        this.value = value;
        getValueMap().put(value, this);
    }

    public int getValue() {
        return value;
    }

    private int value;





    private static java.util.HashMap valueMap;

    private static synchronized java.util.HashMap getValueMap() {
        if (valueMap == null) {
            valueMap = new java.util.HashMap();
        }
        return valueMap;
    }


}
