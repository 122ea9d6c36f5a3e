package com.norrivo.doctor.entity;

/**
 * Common head of every backend answer: status 0 success, 1 refused, 10 login again.
 */
public class ResponseHead {
    private int status;

    public int getStatus() {
        return status;
    }
}
