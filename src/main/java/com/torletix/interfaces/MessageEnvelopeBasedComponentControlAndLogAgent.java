package com.torletix.interfaces;

import com.torletix.interfaces.beans.MessageEnvelope;
import com.torletix.interfaces.services.RallyService;
import com.torletix.interfaces.transports.RallySftpClient;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.MuleManager;
import org.mule.impl.MuleMessage;
import org.mule.impl.internal.notifications.MessageNotification;
import org.mule.impl.internal.notifications.MessageNotificationListener;
import org.mule.impl.internal.notifications.NotificationException;
import org.mule.umo.UMOException;
import org.mule.umo.lifecycle.InitialisationException;
import org.mule.umo.lifecycle.RecoverableException;
import org.mule.umo.manager.UMOAgent;
import org.mule.umo.manager.UMOServerNotification;

/**
 * Clase que es registrada al MuleManager como listener de notificaciones, para
 * que resuelva la logica necesaria cuando termina de procesar correctamente un
 * mensaje, lo cual incluye poner el valor ok en los objetos de estadistica, ir
 * contando los resultados de las operaciones, actualizar la base de datos con
 * las tablas de control y log, etc.
 * 
 */
public class MessageEnvelopeBasedComponentControlAndLogAgent implements UMOAgent {

	private static final Log logger = LogFactory.getLog(MessageEnvelopeBasedComponentControlAndLogAgent.class);

	private RallyService rallyService;

	private String name = "Message Envelope Based Component Control And Log Agent";

	private String description = "Agent created to execute update and insert queries in the SAP DB control tables and in the log DB";

	/**
	 * Guardado para poder desregistrarlo mas tarde (lo uso al desregistrar el
	 * agente)
	 */
	private MessageEnvelopeBasedMessageNotificationListener messageEnvelopeBasedMessageNotificationListener;

	/**
	 * Clase utilizada para capturar las notificaciones de mensaje con accion MESSAGE_SENT
	 * y poder registrar los resultados de procesamiento. Es la clase encargada de
	 * cargar los objetos de LOG y los objetos de control, asi como contar como ok
	 * las operaciones en el objeto de estadisticas del MessageEnvelope.
	 */
	private class MessageEnvelopeBasedMessageNotificationListener implements MessageNotificationListener {

		public void onNotification(UMOServerNotification notification) {
			try {
				// MESSAGE_SENT is the only action handled here. Other notifications, or payloads
				// that are not envelopes, are ignored.
				if (notification.getAction() == MessageNotification.MESSAGE_SENT
						&& ((MuleMessage)notification.getSource()).getPayload() instanceof MessageEnvelope) {
					MessageEnvelope messageEnvelope = (MessageEnvelope)((MuleMessage)notification.getSource())
							.getPayload();
					logger.debug("MENSAJE DESPACHADO OK");
					// Counting a row as OK lowers the pending row count that is checked just
					// below.
					messageEnvelope.getStats().countRowProcessedOK();
					logger.debug("NUMBER OF ROWS TO BE PROCESSED: "
							+ messageEnvelope.getStats().getNumberOfRowsToBeProcessed());
					// Only the notification for the last pending row ends the call with "S", logs
					// it and moves the file.
					if (messageEnvelope.getStats().getNumberOfRowsToBeProcessed() == 0) {
						getRallyService().endCall(messageEnvelope, "S");
						getRallyService().logMessage(messageEnvelope);
						MuleMessage muleMessage = (MuleMessage)notification.getSource();
						if (RallySftpClient.hasFtpInboundEndpoint(muleMessage)) {
							RallySftpClient commonClient = new RallySftpClient();
							try {
								commonClient.parsePropertiesConnectAndMoveFile(muleMessage, "arch");
							} catch (IOException e) {
								// The move is tried exactly twice. A second failure is logged and
								// not thrown.
								try {
									commonClient.parsePropertiesConnectAndMoveFile(muleMessage, "arch");
								} catch (IOException e1) {
									logger.error("No se puede mover el archivo por SFTP a su destino final");
									e1.printStackTrace();
								}
							}

						}
					}
				}
			} catch (RuntimeException e) {
				logger.error("Error inesperado en listener de ok: " + e.getMessage());
				logger.error(Arrays.toString(e.getStackTrace()));
				e.printStackTrace();
				// The error is rethrown after logging, so the caller still sees it.
				throw e;
			}
		}

	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public void registered() {

	}

	public void setName(String name) {
		this.name = name;
	}

	public void unregistered() {
		// Unregistering is skipped if initialise never created the listener.
		if (messageEnvelopeBasedMessageNotificationListener != null) {
			MuleManager.getInstance().unregisterListener(messageEnvelopeBasedMessageNotificationListener);
		}
	}

	public void start() throws UMOException {

	}

	public void stop() throws UMOException {

	}

	public void dispose() {

	}

	/**
	 * The listener is kept in a field so that unregistered can remove the same instance later.
	 */
	public void initialise() throws InitialisationException, RecoverableException {
		try {
			messageEnvelopeBasedMessageNotificationListener = new MessageEnvelopeBasedMessageNotificationListener();
			MuleManager.getInstance().registerListener(messageEnvelopeBasedMessageNotificationListener);
			logger.debug("ControlAndLogAgent registrado");
		} catch (NotificationException e) {
			// A registration failure stops the agent from initialising.
			throw new InitialisationException(e, this);
		}
	}

	public RallyService getRallyService() {
		return rallyService;
	}

	public void setRallyService(RallyService rallyService) {
		this.rallyService = rallyService;
	}
}
