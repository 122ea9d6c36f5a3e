/*
 * Stores conversation headers through the generic provider utility and flattens their nested
 * patient object. Every write override first runs toJson, which copies the patient's user id and a
 * JSON form of the patient onto flat fields. Every read override runs fromJson on each result to
 * rebuild the patient from that JSON. The no-sort getAll and getList overloads pass a null sort
 * order to the sorted ones, so decoding lives in one place per query shape.
 */
package com.norrivo.doctor.db;

import android.content.Context;

import com.norrivo.doctor.db.columns.ConversationHeaderColumn;
import com.norrivo.doctor.entity.ClientAccount;
import com.norrivo.doctor.entity.ConversationHeader;
import com.google.gson.Gson;
import com.znisea.commons.db.ContentProviderUtilImp;
import com.znisea.commons.util.StringUtil;

import java.util.Iterator;
import java.util.List;

public class ConversationHeaderProvider extends
		ContentProviderUtilImp<ConversationHeader> {

	public ConversationHeaderProvider(Context ctx) {
		super(ctx, new ConversationHeaderColumn(), ConversationHeader.class);
	}
	
	@Override
	public int insert(ConversationHeader obj) {
		// Mutates the caller's object before it is stored.
		toJson(obj);
		return super.insert(obj);
	}

	@Override
	public boolean bulkInsert(List<ConversationHeader> objs) {
		// Every element is flattened before the single bulk call.
		for (ConversationHeader obj : objs) {
			toJson(obj);
		}
		return super.bulkInsert(objs);
	}

	@Override
	public boolean update(ConversationHeader obj, int id) {
		toJson(obj);
		return super.update(obj, id);
	}

	@Override
	public boolean update(ConversationHeader obj, String key, String value) {
		toJson(obj);
		return super.update(obj, key, value);
	}

	@Override
	public boolean update(ConversationHeader obj, List<String> keys,
			List<String> values) {
		toJson(obj);
		return super.update(obj, keys, values);
	}

	@Override
	public ConversationHeader get(int id) {
		ConversationHeader conversationHeader =  super.get(id);
		// fromJson accepts null, so a missing row comes back as null.
		fromJson(conversationHeader);
		return conversationHeader;
	}

	@Override
	public ConversationHeader get(String key, String value) {
		ConversationHeader conversationHeader =  super.get(key, value);
		fromJson(conversationHeader);
		return conversationHeader;
	}

	@Override
	public ConversationHeader get(List<String> keys, List<String> values) {
		ConversationHeader conversationHeader =  super.get(keys, values);
		fromJson(conversationHeader);
		return conversationHeader;
	}

	@Override
	public List<ConversationHeader> getAll() {
		// A null sort order leaves the ordering to the underlying query.
		return getAll(null);
	}

	@Override
	public List<ConversationHeader> getAll(String sortOrder) {
		List<ConversationHeader> conversationHeaders =  super.getAll(sortOrder);
		// Decodes the patients in place and returns the same list instance.
		Iterator<ConversationHeader> iterator = conversationHeaders.iterator();
		while (iterator.hasNext()) {
			fromJson(iterator.next());
		}
		return conversationHeaders;
	}

	@Override
	public List<ConversationHeader> getList(String key, String value) {
		return getList(key, value, null);
	}

	@Override
	public List<ConversationHeader> getList(String key, String value,
			String sortOrder) {
		List<ConversationHeader> conversationHeaders =  super.getList(key, value, sortOrder);
		Iterator<ConversationHeader> iterator = conversationHeaders.iterator();
		while (iterator.hasNext()) {
			fromJson(iterator.next());
		}
		return conversationHeaders;
	}

	@Override
	public List<ConversationHeader> getList(List<String> keys, List<String> values) {
		return getList(keys, values, null);
	}

	@Override
	public List<ConversationHeader> getList(List<String> keys,
			List<String> values, String sortOrder) {
		List<ConversationHeader> conversationHeaders =  super.getList(keys, values, sortOrder);
		Iterator<ConversationHeader> iterator = conversationHeaders.iterator();
		while (iterator.hasNext()) {
			fromJson(iterator.next());
		}
		return conversationHeaders;
	}
	
	/**
	 * When there is no patient, patientId and patientJson keep whatever values the object already
	 * carries.
	 */
	private void toJson(ConversationHeader obj) {
		ClientAccount patient = obj.getPatient();
		if (patient != null) {
			obj.setPatientId(patient.getUserid());
			obj.setPatientJson(new Gson().toJson(patient));
		}
	}

	private void fromJson(ConversationHeader obj) {
		if (obj != null) {
			// A null or empty JSON string leaves the patient field exactly as it was read.
			if (StringUtil.isNotEmpty(obj.getPatientJson())) {
				obj.setPatient(new Gson().fromJson(obj.getPatientJson(),
						ClientAccount.class));
			}
		}
	}

}
