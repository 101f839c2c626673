/*
 * Moves a file on an SFTP server into a subfolder of its own directory. The user, password, host
 * and directory come from the message's INPUTFILEURL property, and the file name from
 * originalFilename. hasFtpInboundEndpoint tells whether a message carries an ftp or sftp URL.
 * parsePropertiesConnectAndMoveFile opens a session and a channel, renames the file, then
 * disconnects.
 */
package com.torletix.interfaces.transports;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.impl.MuleMessage;

/**
 * Mueve por SFTP el archivo leido desde una url ftp:// (property INPUTFILEURL del mensaje) a una
 * carpeta de la misma ruta en el servidor. El puerto es 22, o el de la propiedad de sistema
 * rally.sftp.port.
 */
public class RallySftpClient {

	private static final Log logger = LogFactory.getLog(RallySftpClient.class);

	public static boolean hasFtpInboundEndpoint(MuleMessage message) {
		if (message == null || message.getProperty("INPUTFILEURL") == null) {
			return false;
		}
		// URI.create throws IllegalArgumentException on a malformed URL instead of returning
		// false.
		String scheme = URI.create(message.getProperty("INPUTFILEURL").toString()).getScheme();
		return "ftp".equalsIgnoreCase(scheme) || "sftp".equalsIgnoreCase(scheme);
	}

	public void parsePropertiesConnectAndMoveFile(MuleMessage message, String folder) throws IOException {
		try {
			URI url = new URI(message.getProperty("INPUTFILEURL").toString());
			// The limit of 2 keeps any ':' after the first one inside the password.
			String[] userInfo = url.getUserInfo().split(":", 2);
			String fileName = (String)message.getProperty("originalFilename");
			String path = url.getPath();
			// Integer.getInteger reads the rally.sftp.port system property and falls back to 22
			// when it is unset or not a number.
			Session session = new JSch().getSession(userInfo[0], url.getHost(), Integer.getInteger("rally.sftp.port", 22).intValue());
			session.setPassword(userInfo[1]);
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect();
			try {
				ChannelSftp channel = (ChannelSftp)session.openChannel("sftp");
				channel.connect();
				logger.debug("Moviendo " + path + "/" + fileName + " a " + path + "/" + folder);
				// With path /in, file a.txt and folder done, the file goes from /in/a.txt to
				// /in/done/a.txt.
				channel.rename(path + "/" + fileName, path + "/" + folder + "/" + fileName);
				channel.disconnect();
			} finally {
				session.disconnect();
			}
		} catch (Exception e) {
			// Any failure reaches the caller as an IOException carrying the cause, including a URL
			// without user info.
			throw new IOException("No se pudo mover el archivo por SFTP: " + e.getMessage(), e);
		}
	}
}
