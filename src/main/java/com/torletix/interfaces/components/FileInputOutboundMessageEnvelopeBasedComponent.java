/*
 * Reads one file through a Mule file endpoint during the current event and returns its payload as
 * the envelope data for the outbound call. When inputFileUrl is empty, the endpoint URI is built
 * from inputFileDirectory with inputFileName as the filter, and the wait is 1000 ms. Otherwise
 * inputFileUrl is used as it stands, the wait is 10000 ms, and the URL and the received file's
 * originalFilename are copied onto the current message as properties. If no matching file appears
 * in time, nothing is received and null is returned.
 */
package com.torletix.interfaces.components;

import com.torletix.interfaces.beans.MessageEnvelope;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.impl.RequestContext;
import org.mule.impl.endpoint.MuleEndpoint;
import org.mule.providers.file.filters.FilenameWildcardFilter;
import org.mule.umo.UMOMessage;
import org.mule.umo.endpoint.UMOEndpoint;

/**
 * Componente outbound que permite especificar un archivo de entrada
 */
public class FileInputOutboundMessageEnvelopeBasedComponent extends
	OutboundMessageEnvelopeBasedComponent {
    
    private final static Log logger = LogFactory.getLog(FileInputOutboundMessageEnvelopeBasedComponent.class);

    /**
     * Wildcard pattern passed to FilenameWildcardFilter in both branches, so it can match several
     * file names.
     */
    private String inputFileName;
    private String inputFileUrl;
    private String inputFileDirectory;

    public String getInputFileName() {
	return inputFileName;
    }

    public void setInputFileName(String inputFileName) {
	this.inputFileName = inputFileName;
    }

    public String getInputFileUrl() {
	return inputFileUrl;
    }

    public void setInputFileUrl(String inputFileUrl) {
	this.inputFileUrl = inputFileUrl;
    }

    public String getInputFileDirectory() {
	return inputFileDirectory;
    }

    public void setInputFileDirectory(String inputFileDirectory) {
	this.inputFileDirectory = inputFileDirectory;
    }

    protected Object obtainMessageEnvelopeDataToSet (MessageEnvelope messageEnvelope) throws Exception {
	UMOMessage inputFileMessage = null;
	// Si no se cargó la url del archivo de entrada cargo
	// el archivo desde el directorio configurado
	if (StringUtils.isEmpty(this.getInputFileUrl())) {
	    logger.debug("Cargando el archivo " +  getInputFileDirectory() + "\\"
		    + getInputFileName());
	    UMOEndpoint fileInputEndPoint = MuleEndpoint
		    .getOrCreateEndpointForUri("file:///"
			    + getInputFileDirectory() + "?filter=" + getInputFileName(), "receiver");
	    fileInputEndPoint.setFilter(new FilenameWildcardFilter(
		    this.getInputFileName()));
	    // Blocks for at most 1000 ms and gives null when no matching file arrives.
	    inputFileMessage = RequestContext.getEventContext().receiveEvent(
		    fileInputEndPoint, 1000L);
	    logger.debug("Archivo "
			    + getInputFileDirectory() + "\\"
			    + getInputFileName() + " cargado");
	} else { // se configuró la url del archivo
	    logger.debug("Cargando el archivo " + this.getInputFileUrl() + "/"
		    + this.getInputFileName());
	    UMOEndpoint fileInputEndPoint = MuleEndpoint
		    .getOrCreateEndpointForUri(this.getInputFileUrl(), "receiver");
	    fileInputEndPoint.setFilter(new FilenameWildcardFilter(
		    this.getInputFileName()));
	    // file receive message
	    inputFileMessage = RequestContext.getEventContext().receiveEvent(
		    fileInputEndPoint, 10000L);
	    logger.debug("Archivo " + this.getInputFileUrl() + "/"
		    + this.getInputFileName() + " cargado");
        // Set even when no file arrived.
        RequestContext.getEventContext().getMessage().setProperty("INPUTFILEURL", this.getInputFileUrl());
        if ((inputFileMessage != null) && (inputFileMessage.getProperty("originalFilename") != null)){
            RequestContext.getEventContext().getMessage().setProperty("originalFilename", inputFileMessage.getProperty("originalFilename"));
        }
	}
	// A timeout in either branch ends here with null instead of a payload.
	if (inputFileMessage == null){
	    return null;
	}
	return inputFileMessage.getPayload();
    }
}
