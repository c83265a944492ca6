package com.wellaza.license;

import java.util.ArrayList;

class Payload
{
    public byte[]    data;
    public ArrayList items;
}
