package com.melreTia.helpers;

import android.content.Context;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one plain-text mail through SMTP, logged in as the given user. The server comes from the
 * standard mail.smtp.* system properties; when they are unset it is "smtp." + the domain of the
 * user's address on port 465 over SSL.
 */
public class Mail {

	String user;
	String password;
	Context myContext;
	String[] to;
	String from;
	String subject;
	String body;

	public Mail(String user, String password, Context context) {
		this.user = user;
		this.password = password;
		this.myContext = context;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Sends the message to every recipient and returns true once the transport has sent it. It
	 * blocks on the network, and any failure (login, address, connection) is thrown.
	 */
	public boolean send() throws Exception {
		Properties props = getMailProperties();
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		});

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		InternetAddress[] addressTo = new InternetAddress[to.length];
		for (int i = 0; i < to.length; i++) {
			addressTo[i] = new InternetAddress(to[i]);
		}
		message.setRecipients(Message.RecipientType.TO, addressTo);
		message.setSubject(subject, "UTF-8");
		message.setSentDate(new Date());
		message.setText(body, "UTF-8");

		Transport.send(message);
		return true;
	}

	// a copy of the system properties, with auth on and defaults for any unset server setting
	private Properties getMailProperties() throws MessagingException {
		Properties props = new Properties();
		props.putAll(System.getProperties());
		props.put("mail.smtp.auth", "true");
		if (props.getProperty("mail.smtp.host") == null) {
			int at = user.lastIndexOf('@');
			if (at < 0) {
				throw new MessagingException("No SMTP host for user " + user);
			}
			props.put("mail.smtp.host", "smtp." + user.substring(at + 1));
		}
		if (props.getProperty("mail.smtp.port") == null) {
			props.put("mail.smtp.port", "465");
		}
		if (props.getProperty("mail.smtp.ssl.enable") == null) {
			props.put("mail.smtp.ssl.enable", "true");
		}
		return props;
	}
}
