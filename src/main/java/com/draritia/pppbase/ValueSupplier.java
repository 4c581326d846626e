package com.draritia.pppbase;

/** An object that PlistWriter writes as the value getPlistValue() returns. */
interface ValueSupplier {
    Object getPlistValue();
}
