/*
 * Lets the exception listener recover a run's envelope and end its call successfully.
 */
package com.torletix.interfaces;

import com.torletix.interfaces.beans.MessageEnvelope;

public interface NoDataFoundException {

	public abstract MessageEnvelope getMessageEnvelope();
}
