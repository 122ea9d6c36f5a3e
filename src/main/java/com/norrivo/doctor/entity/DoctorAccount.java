/*
 * Holds one stored account: login name and password, docid, role and token, real name,
 * qualification and update time. docid, role and token have only getters, so they come from
 * parsing or from reading the row. updatetime can only be set.
 */
package com.norrivo.doctor.entity;

/**
 * 医生账户 (table account)
 */
public class DoctorAccount {
    private int _id;
    private int docid;
    private int role;
    private String token;
    private String realname;
    private String username;
    private String password;
    private String qualification;
    private String updatetime;

    public int getDocid() {
        return docid;
    }

    public int getRole() {
        return role;
    }

    public String getToken() {
        return token;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getQualification() {
        return qualification;
    }

    public void setQualification(String qualification) {
        this.qualification = qualification;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }
}
