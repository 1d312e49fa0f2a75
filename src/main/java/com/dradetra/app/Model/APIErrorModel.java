/*
 * Carries the server's error text, read with getMessage and settable when building one locally.
 */
package com.dradetra.app.Model;

/**
 * The server's error body {"message": "..."}.
 */
public class APIErrorModel {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
