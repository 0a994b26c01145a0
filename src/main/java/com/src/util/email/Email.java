/*
 * Connects to an IMAP store using the settings held in the shared static props, searches one
 * folder by subject, and turns each hit into an EmailDto. The search can be narrowed to unseen
 * mails. Each body is the first text/plain part found. Every mail read is marked seen, and
 * optionally deleted. initMail replaces props and setTtls only adds keys, so setTtls must come
 * after initMail.
 */
package com.src.util.email;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.search.AndTerm;
import jakarta.mail.search.FlagTerm;
import jakarta.mail.search.SearchTerm;
import jakarta.mail.search.SubjectTerm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads mails over IMAP with the hosts and ports given to initMail.
 */
public class Email {

    /**
     * Read by every getEmailsImap call through Session.getInstance, so a change here affects the
     * next read, not one already connected.
     */
    private static Properties props = new Properties();

    public static void initMail(String smtp, String pop, String puerto_smtp, String puerto_pop) {
        // A fresh object drops anything set before, including the STARTTLS flags from setTtls.
        props = new Properties();
        props.put("mail.smtp.host", smtp);
        props.put("mail.smtp.port", puerto_smtp);
        // The pop argument and its port become the IMAP host and port, which is what
        // getStore("imap") uses.
        props.put("mail.imap.host", pop);
        props.put("mail.imap.port", puerto_pop);
    }

    public static void setTtls(boolean ttls) {
        props.put("mail.smtp.starttls.enable", String.valueOf(ttls));
        props.put("mail.imap.starttls.enable", String.valueOf(ttls));
    }

    /**
     * Reads the mails of carpeta whose subject contains asunto, only the unseen ones when
     * noLeidos; each one read is marked seen, and deleted when borrar.
     */
    public static List<EmailDto> getEmailsImap(String usuario, String pass, boolean noLeidos, String carpeta,
            String asunto, boolean borrar) throws MessagingException, IOException {
        Store store = Session.getInstance(props).getStore("imap");
        store.connect(usuario, pass);
        try {
            Folder folder = store.getFolder(carpeta);
            // Write access is needed because each matched message gets its SEEN, and maybe
            // DELETED, flag set.
            folder.open(Folder.READ_WRITE);
            SearchTerm filtro = new SubjectTerm(asunto);
            if (noLeidos) {
                // FlagTerm with false matches mails whose SEEN flag is clear, so only unread mails
                // with the subject pass.
                filtro = new AndTerm(new FlagTerm(new Flags(Flags.Flag.SEEN), false), filtro);
            }
            List<EmailDto> correos = new ArrayList<EmailDto>();
            for (Message m : folder.search(filtro)) {
                EmailDto em = new EmailDto();
                em.setSubject(m.getSubject());
                em.setContenido(getTexto(m));
                em.setFechaEnvio(m.getSentDate());
                m.setFlag(Flags.Flag.SEEN, true);
                if (borrar) {
                    m.setFlag(Flags.Flag.DELETED, true);
                }
                correos.add(em);
            }
            // Passing borrar as expunge removes the DELETED-flagged mails only when deletion was
            // asked for.
            folder.close(borrar);
            return correos;
        } finally {
            store.close();
        }
    }

    // The text/plain content of the mail, or of its first text/plain part
    private static String getTexto(Part p) throws MessagingException, IOException {
        // Depth-first: a multipart/alternative with text/plain then text/html gives the plain
        // text, and a mail with no text/plain part anywhere gives null.
        if (p.isMimeType("text/plain")) {
            return (String) p.getContent();
        }
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                String texto = getTexto(mp.getBodyPart(i));
                if (texto != null) {
                    return texto;
                }
            }
        }
        return null;
    }
}
