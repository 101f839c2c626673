/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.torletix.interfaces;

class MessageEnvelopeBasedComponentControlAndLogAgent$1 {
}
