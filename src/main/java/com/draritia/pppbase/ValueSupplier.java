package com.draritia.pppbase;

/** An object that PlistWriter writes as the value get2() returns. */
interface ValueSupplier {
    Object get2();
}
