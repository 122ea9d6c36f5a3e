/*
 * One feedback row: the doctor's suggestion and when it was sent, plus the reply and its time.
 * FeedbackActivity sets only suggest and createtime, and reply and replytime have only getters.
 */
package com.norrivo.doctor.entity;

/**
 * 意见反馈 (table feedback). createtime identifies the row when its reply comes in.
 */
public class Feedback {
    private int _id;
    private String suggest;
    private String createtime;
    private String reply;
    private String replytime;

    public String getSuggest() {
        return suggest;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getReply() {
        return reply;
    }

    public String getReplytime() {
        return replytime;
    }
}
