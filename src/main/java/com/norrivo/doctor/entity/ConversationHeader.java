/*
 * One row of the conversation list: the patient, the latest message text and its time, a count,
 * and whether the doctor has replied. Sending a reply sets content and replied, as the
 * conversation tests check.
 */
package com.norrivo.doctor.entity;

/**
 * 会话列表项 (table conversation_header). patient is not a column: it is stored as patientJson.
 */
public class ConversationHeader {
    /**
     * Has no setter, so the id comes from the stored row.
     */
    private int _id;
    private int patientId;
    private int count;
    private String patientJson;
    private String content;
    private String createtime;
    private boolean replied;
    /**
     * Its setter does not touch patientJson, so callers must keep the two in step.
     */
    private ClientAccount patient;

    public int get_id() {
        return _id;
    }

    public int getPatientId() {
        return patientId;
    }

    public void setPatientId(int patientId) {
        this.patientId = patientId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getPatientJson() {
        return patientJson;
    }

    public void setPatientJson(String patientJson) {
        this.patientJson = patientJson;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreatetime() {
        return createtime;
    }

    public boolean isReplied() {
        return replied;
    }

    public void setReplied(boolean replied) {
        this.replied = replied;
    }

    public ClientAccount getPatient() {
        return patient;
    }

    public void setPatient(ClientAccount patient) {
        this.patient = patient;
    }
}
