/*
 * The type has getters only, so its fields get values when JSON is parsed into it; an absent
 * number reads as 0 and an absent string as null.
 */
package com.norrivo.doctor.entity;

/**
 * 患者 (kept only as JSON in ConversationHeader.patientJson)
 */
public class ClientAccount {
    private int userid;
    private int age;
    private int exclusive;
    private int clinic;
    private String realname;
    private String period;
    private String icon;

    public int getUserid() {
        return userid;
    }

    public int getAge() {
        return age;
    }

    public int getExclusive() {
        return exclusive;
    }

    public int getClinic() {
        return clinic;
    }

    public String getRealname() {
        return realname;
    }

    public String getPeriod() {
        return period;
    }

    public String getIcon() {
        return icon;
    }
}
