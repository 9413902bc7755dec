/*
 * Queues HTML alert mails from any thread and sends them one at a time on its own background
 * thread. addEmail and its alert wrappers check AlertConfig when a mail is queued, and send reads
 * AlertConfig again for each mail. The constructor does not start the thread, so mails only go out
 * after start() has been called on the instance that getInstance returns.
 */
package nxd.alert;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queue of alert e-mails; its thread sends each one over SMTP with the settings of AlertConfig as
 * they are when the mail is sent. smtpEncType: ENC_NONE plain SMTP, ENC_SSL SMTP over SSL,
 * ENC_STARTTLS STARTTLS (required). A port of 0 leaves the port to JavaMail (25, or 465 over SSL).
 * A mail that fails is logged and dropped.
 */
public class EmailQueue extends Thread
{
    /**
     * Used for the connect, read and write timeouts alike, in milliseconds.
     */
    private static final int TIMEOUT_MS = 30000;

    private static EmailQueue instance = null;

    private Logger log = null;
    /**
     * Unbounded, so add never blocks or fails for lack of room; mails pile up here until the
     * thread runs.
     */
    private BlockingQueue<Email> queue = null;

    /** One queued mail; the body is HTML. */
    private static class Email
    {
        String subject;
        String body;
        String from;
        String to;
        String cc;
    }

    private EmailQueue()
    {
        setName("EmailQueue");
        log = LoggerFactory.getLogger(getClass());
        queue = new LinkedBlockingQueue<>();
    }

    public static synchronized EmailQueue getInstance()
    {
        if (instance == null)
        {
            instance = new EmailQueue();
        }
        return instance;
    }

    /**
     * Queues a mail when alerts are configured (SMTP host and admin address set); otherwise drops
     * it. to and cc may hold several addresses separated by commas.
     */
    public void addEmail(String subject, String htmlBody, String from, String to, String cc)
    {
        // A mail that is queued while alerts are configured is still sent with whatever settings
        // AlertConfig holds at send time.
        if (!AlertConfig.getInstance().isConfigured())
        {
            log.debug("EmailQueue.addEmail, Alert e-mail is not configured, dropping: {}", subject);
            return;
        }

        Email mail = new Email();
        mail.subject = subject;
        mail.body = htmlBody;
        mail.from = from;
        mail.to = to;
        mail.cc = cc;
        queue.add(mail);
        log.debug("EmailQueue.addEmail, Queued: {}", subject);
    }

    /**
     * An alert to the admin address, copied to the admin cc.
     */
    public void addAlertEmail(String subject, String body)
    {
        AlertConfig cfg = AlertConfig.getInstance();
        addEmail(subject, body, cfg.adminEmail, cfg.adminEmail, cfg.adminCc);
    }

    /**
     * Same as addAlertEmail.
     */
    public void enqueue(String subject, String body)
    {
        addAlertEmail(subject, body);
    }

    /**
     * Same as addAlertEmail.
     */
    public void add(String subject, String body)
    {
        addAlertEmail(subject, body);
    }

    @Override
    public void run()
    {
        // Stops only when interrupted while waiting in take.
        while (true)
        {
            Email mail;
            try
            {
                mail = queue.take();
            }
            catch (InterruptedException e)
            {
                log.info("EmailQueue.run, Interrupted, stopping.");
                return;
            }

            // Catching every Exception here keeps one bad mail from ending the thread, so later
            // mails still go out.
            try
            {
                send(mail);
                log.info("EmailQueue.run, Sent: {}, to = {}", mail.subject, mail.to);
            }
            catch (Exception e)
            {
                log.error("EmailQueue.run, Couldn't send: {}, to = {}, error = {}", mail.subject, mail.to, e.toString());
            }
        }
    }

    private void send(Email mail) throws Exception
    {
        // A new Session and Properties are built for each mail, so a changed setting takes effect
        // from the next mail on.
        AlertConfig cfg = AlertConfig.getInstance();

        Properties props = new Properties();
        props.put("mail.smtp.host", cfg.smtpHost);
        // A port of 0 or below leaves mail.smtp.port unset.
        if (cfg.smtpPort > 0)
        {
            props.put("mail.smtp.port", String.valueOf(cfg.smtpPort));
        }
        props.put("mail.smtp.connectiontimeout", String.valueOf(TIMEOUT_MS));
        props.put("mail.smtp.timeout", String.valueOf(TIMEOUT_MS));
        props.put("mail.smtp.writetimeout", String.valueOf(TIMEOUT_MS));

        if (cfg.smtpEncType == AlertConfig.ENC_SSL)
        {
            props.put("mail.smtp.ssl.enable", "true");
        }
        else if (cfg.smtpEncType == AlertConfig.ENC_STARTTLS)
        {
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.starttls.required", "true");
        }

        Authenticator auth = null;
        // Authentication is turned on only when a user name is set; a null password is sent as "".
        if (StringUtils.isNotEmpty(cfg.smtpUser))
        {
            props.put("mail.smtp.auth", "true");
            final String user = cfg.smtpUser;
            final String passwd = StringUtils.nullToEmpty(cfg.smtpPasswd);
            auth = new Authenticator()
            {
                @Override
                protected PasswordAuthentication getPasswordAuthentication()
                {
                    return new PasswordAuthentication(user, passwd);
                }
            };
        }

        // Session.getInstance gives this mail its own session rather than a shared default one, so
        // the properties above are the ones used.
        Session session = Session.getInstance(props, auth);
        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(mail.from));
        // InternetAddress.parse splits a comma-separated list; a malformed address throws, and run
        // logs that and drops the mail.
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail.to));
        // A blank cc is skipped so that no empty CC header is set.
        if (StringUtils.isNotBlank(mail.cc))
        {
            msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(mail.cc));
        }
        msg.setSubject(mail.subject, "UTF-8");
        msg.setSentDate(new Date());
        // A null body is sent as an empty HTML part.
        msg.setContent(StringUtils.nullToEmpty(mail.body), "text/html; charset=UTF-8");

        Transport.send(msg);
    }
}
