/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.torletix.interfaces.transformers;

class FII0030ParameterTransformer$1 {}
