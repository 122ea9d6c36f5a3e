/*
 * Checks the conversation-header store against the app's database. Two headers are parsed from
 * JSON with Gson and inserted, one is read back by patient id, and the whole table is read in
 * descending createtime order.
 */
package com.norrivo.doctor;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.norrivo.doctor.db.ConversationHeaderProvider;
import com.norrivo.doctor.entity.ConversationHeader;

import java.util.List;

import org.junit.Test;

public class ConversationHeaderProviderTest extends AppTest {

    // Issue 5: a header is stored with its patient, found by patientId and listed newest first
    @Test
    public void storesHeadersWithTheirPatient() {
        ConversationHeaderProvider provider = new ConversationHeaderProvider(app());
        Gson gson = new Gson();
        // The JSON has no separate patient id, so getPatientId and the "patientId" lookup must
        // both come from the nested patient userid.
        provider.insert(gson.fromJson("{patient:{userid:101,realname:'Chen Xiao'},createtime:'2024-01-05 09:00:00'}", ConversationHeader.class));
        provider.insert(gson.fromJson("{patient:{userid:102,realname:'Liu Yang',age:3},createtime:'2024-02-14 11:00:00'}", ConversationHeader.class));
        ConversationHeader header = provider.get("patientId", "101");
        assertEquals("Chen Xiao", header.getPatient().getRealname());
        // The February header sorts before the January one under "createtime desc", so index 0
        // holds patient 102 and index 1 holds patient 101.
        List<ConversationHeader> all = provider.getAll("createtime desc");
        assertEquals(102, all.get(0).getPatientId());
        assertEquals(3, all.get(0).getPatient().getAge());
        assertEquals(101, all.get(1).getPatientId());
    }
}
