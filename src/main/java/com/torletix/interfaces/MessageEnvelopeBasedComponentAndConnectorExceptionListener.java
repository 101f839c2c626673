package com.torletix.interfaces;

import com.torletix.interfaces.beans.MessageEnvelope;
import com.torletix.interfaces.services.RallyService;
import com.torletix.interfaces.transports.RallySftpClient;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.MuleManager;
import org.mule.impl.AbstractExceptionListener;
import org.mule.impl.MuleMessage;
import org.mule.impl.RequestContext;
import org.mule.impl.internal.notifications.ExceptionNotification;
import org.mule.umo.MessagingException;
import org.mule.umo.UMOMessage;
import org.mule.umo.endpoint.UMOImmutableEndpoint;

/**
 * Clase utilizada para el manejo de errores, tanto en el componente como en los
 * puntos de transmision del mensaje (endpoints, output o inputs endpoints) en
 * todas las implementaciones que heredan directamente de
 * <code>AbstractMessageEnvelopeBasedComponent</code>.
 * 
 */
public class MessageEnvelopeBasedComponentAndConnectorExceptionListener extends AbstractExceptionListener {

	private Log logger = LogFactory.getLog(MessageEnvelopeBasedComponentAndConnectorExceptionListener.class);

	private RallyService rallyService;

	public RallyService getRallyService() {
		return rallyService;
	}

	public void setRallyService(RallyService rallyService) {
		this.rallyService = rallyService;
	}

	public void handleLifecycleException(Object component, Throwable exception) {
		handleException(exception, null);
	}

	public void handleMessagingException(UMOMessage message,Throwable exception){
		// Un error dentro del componente trae en su causa el mensaje con el MessageEnvelope de la corrida
		if (exception.getCause() instanceof MessagingException && ((MessagingException)exception.getCause()).getUmoMessage() != null) {
			message = ((MessagingException)exception.getCause()).getUmoMessage();
		}
		handleException(exception, message);
	}

	public void handleRoutingException(UMOMessage message, UMOImmutableEndpoint endpoint, Throwable exception){
		handleException(exception, message);
	}

	public void handleStandardException(Throwable exception) {
		handleException(exception, null);
	}

	/**
	 * Utilizado para clasificar el error y proceder de acuerdo al tipo de
	 * error, pudiendo notificar a RALLY sobre el error, actualizar la base de
	 * datos de LOGGEO y retornar los eventos producidos por el procesamiento,
	 * etc.
	 * 
	 * @param exception
	 *            La excepcion producida.
	 * @param message
	 *            El <code>UMOMessage</code> que originó el error
	 */
	public void handleException(Throwable exception, UMOMessage message) {
		try {
			MessageEnvelope messageEnvelope = null;
			// Only the direct cause is checked. A NoDataFoundException nested deeper is treated as
			// a real error.
			if (exception.getCause() != null && exception.getCause() instanceof NoDataFoundException) {
				// implica que debemos responder diciendo que se proceso el
				// mensaje OK
				messageEnvelope = ((NoDataFoundException)exception.getCause()).getMessageEnvelope();
				// No data is reported as a successful end ("S") and logged, with no error
				// counting.
				getRallyService().endCall(messageEnvelope, "S");
				getRallyService().logMessage(messageEnvelope);
			} else { // son todas las excepciones que son verdaderamente errores
				logger.error("Se produjo un error: " + exception.getMessage());
				if (exception.getCause() != null) {
					logger.error("Causa: " + exception.getCause().getMessage());
				}
				if (message != null) {
					messageEnvelope = ((MessageEnvelope)message.getPayload());
				} else if (RequestContext.getEventContext() != null) {
					messageEnvelope = ((MessageEnvelope)RequestContext.getEventContext().getMessage().getPayload());
				}
				// Si el objeto DVO es null asumo que el error ocurrió durante
				// el
				// ejecución
				// del initialise del objeto y por lo tanto no podemos obtener
				// la información sobre el mensaje. En este caso no hacemos nada
				// porque no podemos notificar a RALLY porque no sabemos a
				// quién le corresponde el mensaje.
				if (messageEnvelope != null) {
					// The call is ended as failed ("F") only once, on the first failing row. Later
					// errors only add to the count.
					if (messageEnvelope.getStats().getNumberOfRowsProcessedWithError() == 0) {
						// no se lo ha marcado como fallido
						getRallyService().endCall(messageEnvelope, "F");
						// This cast and the check below assume a message is present. When the
						// envelope came from the event context, message is null here.
						MuleMessage muleMessage = (MuleMessage)message;
						if (RallySftpClient.hasFtpInboundEndpoint(muleMessage)) {
							// si habia un inbound endpoint del tipo ftp, se
							// asume que debe mandarse el archivo a la ruta de
							// salida
							RallySftpClient commonClient = new RallySftpClient();
							try {
								commonClient.parsePropertiesConnectAndMoveFile(muleMessage, "arch");
							} catch (IOException e) {
								// A failed file move is only printed. Error counting and logging
								// still go ahead.
								e.printStackTrace();
							}
						}
					}
					// This count runs on every error, and it must come after the zero check above
					// so that the first error still sees zero.
					messageEnvelope.getStats().countRowProcessedWithError(exception);
					// When the pending row count reaches zero the whole message is finished, so
					// the original message is logged once here.
					if (messageEnvelope.getStats().getNumberOfRowsToBeProcessed() == 0) {
						// se considera que se ha finalizado el procesamiento
						// del mensaje, por lo tanto se loggea el mensaje
						// original
						getRallyService().logMessage(messageEnvelope);
					}
				}
			}
		} catch (RuntimeException e) {

			logger.error("Error inesperado en listener de problemas: " + e.getMessage());
			logger.error(Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
			// The error is logged and then rethrown, so a fault inside the listener is not
			// swallowed.
			throw e;
		}
	}

	protected void fireNotification(ExceptionNotification notification) {
		logger.error("lanzando notificacion por el siguiente motivo:" + notification.getException().getMessage());
		MuleManager.getInstance().fireNotification(notification);
	}

}
