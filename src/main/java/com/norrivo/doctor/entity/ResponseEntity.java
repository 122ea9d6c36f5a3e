/*
 * A server answer whose content is one object of type T, beside the status.
 */
package com.norrivo.doctor.entity;

public class ResponseEntity<T> extends ResponseHead {
    private T content;

    public T getContent() {
        return content;
    }
}
