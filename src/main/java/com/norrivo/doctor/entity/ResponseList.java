/*
 * A server answer whose content is a list of T, beside the status.
 */
package com.norrivo.doctor.entity;

import java.util.List;

public class ResponseList<T> extends ResponseHead {
    private List<T> content;

    public List<T> getContent() {
        return content;
    }
}
