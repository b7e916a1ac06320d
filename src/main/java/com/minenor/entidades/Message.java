package com.minenor.entidades;

/**
 * One roulette chat line: the sender's mongo id and the text.
 */
public class Message {
    private String remitente;
    private String mensaje;

    public Message(String remitente, String mensaje) {
        this.remitente = remitente;
        this.mensaje = mensaje;
    }

    public String getRemitente() {
        return remitente;
    }

    public String getMensaje() {
        return mensaje;
    }
}
