package com.wellaza.license;

class LicenseMarker
{
}
