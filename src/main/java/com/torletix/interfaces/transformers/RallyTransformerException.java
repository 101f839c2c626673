/*
 * Unchecked, message-only exception used when an OGNL expression fails to parse or run.
 */
package com.torletix.interfaces.transformers;

public class RallyTransformerException extends RuntimeException {

  private static final long serialVersionUID = 2961523059873838469L;

  public RallyTransformerException(String message) {
    super(message);
  }

}
