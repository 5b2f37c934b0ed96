package com.belvenix.example;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * The example application's DMI class: serves the "item" DataSource (item.ds.xml) from memory.
 * fetch returns every record; the framework filters, sorts and pages them. The file's bytes leave only
 * through downloadFile and viewFile.
 */
public class ItemDMI {

    /**
     * Shared by all ItemDMI instances. Every read or change of the list and of nextId is done
     * while holding the list's lock.
     */
    private static final List<Map> records = new ArrayList<Map>();
    /**
     * Changed only under the lock, so ids are unique and rise. An id is never reused after a
     * remove.
     */
    private static long nextId = 1;

    public List fetch(DSRequest dsRequest) {
        List result = new ArrayList();
        synchronized (records) {
            // Copies are returned without "file", so fetch never carries file bytes.
            for (Map record : records) result.add(withoutFile(record));
        }
        return result;
    }

    public DSResponse add(DSRequest dsRequest) throws Exception {
        // A copy, so the stored record does not share the request's values map.
        Map record = new LinkedHashMap(dsRequest.getValues());
        // a request made on the server (DataSource.add) has no HTTP request to carry a file
        if (dsRequest.getRequestContext() != null && dsRequest.getUploadedFile("file") != null) {
            record.put("file", IOUtils.toByteArray(dsRequest.getUploadedFileStream("file")));
        }
        synchronized (records) {
            // Set after the values, so an id sent by the client is overwritten.
            record.put("id", nextId++);
            records.add(record);
        }
        return answer(dsRequest, record);
    }

    /** downloadFile and viewFile: the record whose file is sent. */
    public DSResponse download(DSRequest dsRequest) throws Exception {
        Map record = find(dsRequest.getCriteria().get("id"));
        if (record == null) throw new Exception("No item with id " + dsRequest.getCriteria().get("id"));
        // Unlike fetch and answer, this copy keeps "file", which is how the bytes reach
        // downloadFile and viewFile.
        return new DSResponse(dsRequest.getDataSource(), new LinkedHashMap(record));
    }

    public DSResponse update(DSRequest dsRequest) throws Exception {
        Map record = find(dsRequest.getCriteria().get("id"));
        if (record == null) return new DSResponse(DSResponse.STATUS_FAILURE);
        record.putAll(dsRequest.getValues());
        return answer(dsRequest, record);
    }

    public DSResponse remove(DSRequest dsRequest) throws Exception {
        Map record = find(dsRequest.getCriteria().get("id"));
        synchronized (records) {
            records.remove(record);
        }
        // An unknown id is not a failure; the criteria are echoed back with no affected rows.
        if (record == null) return new DSResponse(dsRequest.getDataSource(), dsRequest.getCriteria());
        return answer(dsRequest, record);
    }

    /** The answer to an add, update or remove of one record. */
    private static DSResponse answer(DSRequest dsRequest, Map record) throws Exception {
        DSResponse dsResponse = new DSResponse(dsRequest.getDataSource(), withoutFile(record));
        dsResponse.setAffectedRows(1);
        return dsResponse;
    }

    private static Map withoutFile(Map record) {
        Map copy = new LinkedHashMap(record);
        copy.remove("file");
        return copy;
    }

    private static Map find(Object id) {
        synchronized (records) {
            for (Iterator<Map> i = records.iterator(); i.hasNext(); ) {
                Map record = i.next();
                // Ids compare as strings, so a stored Long 3 matches criteria "3" or Integer 3.
                if (String.valueOf(record.get("id")).equals(String.valueOf(id))) return record;
            }
        }
        return null;
    }
}
