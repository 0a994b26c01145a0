package com.src.util.email;

import java.util.Date;

/**
 * One mail read by Email: its subject, its text/plain body and its sent date.
 */
public class EmailDto {

    /**
     * contenido is null when the mail has no text/plain part, and fechaEnvio is null when the mail
     * has no Date header.
     */
    private String subject;
    private String contenido;
    private Date fechaEnvio;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContenido() {
        return contenido;
    }

    public void setContenido(String contenido) {
        this.contenido = contenido;
    }

    public Date getFechaEnvio() {
        return fechaEnvio;
    }

    public void setFechaEnvio(Date fechaEnvio) {
        this.fechaEnvio = fechaEnvio;
    }
}
