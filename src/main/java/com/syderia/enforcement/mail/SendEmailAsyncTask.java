/*
 * Builds a MIME message from Config's sender and recipient with the subject and body given at
 * construction, and sends it over SMTP from AsyncTask's background thread, so the network wait
 * never blocks the UI thread.
 */
package com.syderia.enforcement.mail;

import android.os.AsyncTask;
import android.util.Log;

import com.syderia.enforcement.Config;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one plain-text alert e-mail through the SMTP server named in Config. A failure is only
 * logged; nobody is told.
 */
public class SendEmailAsyncTask extends AsyncTask<Void, Void, Void>
{
    private String _subject;
    private String _body;

    public SendEmailAsyncTask(String subject, String body)
    {
        _subject = subject;
        _body = body;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", Config.getSmtpHost());
        // The port is turned into text because Properties.getProperty returns null for a value
        // that is not a String.
        properties.put("mail.smtp.port", String.valueOf(Config.getSmtpPort()));

        // A malformed sender or recipient address and a refused SMTP connection both raise
        // MessagingException and end in the log line below.
        try
        {
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress(Config.getAlertEmailSender()));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(Config.getAlertEmailRecipient()));
            message.setSubject(_subject);
            message.setText(_body);
            Transport.send(message);
        }
        catch (MessagingException e)
        {
            Log.e("SendEmailAsyncTask", "Failed to send the alert e-mail", e);
        }
        // Nothing is handed on to onPostExecute.
        return null;
    }
}
