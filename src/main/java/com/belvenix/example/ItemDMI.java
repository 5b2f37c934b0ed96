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
 * fetch returns every record; the framework filters, sorts and pages them.
 */
public class ItemDMI {

    private static final List<Map> records = new ArrayList<Map>();
    private static long nextId = 1;

    public DSResponse fetch(DSRequest dsRequest) {
        List result = new ArrayList();
        synchronized (records) {
            for (Map record : records) result.add(new LinkedHashMap(record));
        }
        return new DSResponse(result);
    }

    public DSResponse add(DSRequest dsRequest) throws Exception {
        Map record = new LinkedHashMap(dsRequest.getValues());
        // a request made on the server (DataSource.add) has no HTTP request to carry a file
        if (dsRequest.getRequestContext() != null && dsRequest.getUploadedFile("file") != null) {
            record.put("file", IOUtils.toByteArray(dsRequest.getUploadedFileStream("file")));
        }
        synchronized (records) {
            record.put("id", nextId++);
            records.add(record);
        }
        return new DSResponse(new LinkedHashMap(record));
    }

    /** downloadFile and viewFile: the record whose file is sent. */
    public DSResponse download(DSRequest dsRequest) throws Exception {
        Map record = find(dsRequest.getCriteria().get("id"));
        if (record == null) throw new Exception("No item with id " + dsRequest.getCriteria().get("id"));
        return new DSResponse(dsRequest.getDataSource(), new LinkedHashMap(record));
    }

    public DSResponse update(DSRequest dsRequest) {
        Map record = find(dsRequest.getCriteria().get("id"));
        if (record == null) return new DSResponse(DSResponse.STATUS_FAILURE);
        record.putAll(dsRequest.getValues());
        return new DSResponse(new LinkedHashMap(record));
    }

    public DSResponse remove(DSRequest dsRequest) {
        Map record = find(dsRequest.getCriteria().get("id"));
        synchronized (records) {
            records.remove(record);
        }
        return new DSResponse(record == null ? dsRequest.getCriteria() : record);
    }

    private static Map find(Object id) {
        synchronized (records) {
            for (Iterator<Map> i = records.iterator(); i.hasNext(); ) {
                Map record = i.next();
                if (String.valueOf(record.get("id")).equals(String.valueOf(id))) return record;
            }
        }
        return null;
    }
}
