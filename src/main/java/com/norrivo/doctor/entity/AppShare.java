package com.norrivo.doctor.entity;

/**
 * 分享APP: the same fields as DoctorShare; link and picurl are relative to SERVER_URL.
 */
public class AppShare extends DoctorShare {
}
