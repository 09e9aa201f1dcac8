/*
 * Declares an empty package-private class with no fields, constructors beyond the default, or
 * methods.
 */
package com.jalvono.eci;

class EciConPoolClosure {}
