/*
 * Declares the operations that open, log and close interface runs, read control or legacy query
 * results as rows, fill a message envelope's version and run count, and run arbitrary statements.
 */
package com.torletix.interfaces.services;

import com.torletix.interfaces.beans.MessageEnvelope;

import java.util.List;

public interface RallyService {
	public Long beginOutbound(String interfaceCode, Long companyCode, String sourceSys, String targetSys);
	public Long beginInbound(String interfaceCode, Long companyCode, String sourceSys, String targetSys);
	public void logMessage(MessageEnvelope messageEnvelope);
	public void endCall(MessageEnvelope messageEnvelope, String execStatus);
	public List getRowsFromControlQuery(String query);
	public List getRowsFromLegacyQuery(String query, String ackQuery);
	public void configMessageEnvelope(MessageEnvelope messageEnvelope);
	public void executeQuery(String query);
}
