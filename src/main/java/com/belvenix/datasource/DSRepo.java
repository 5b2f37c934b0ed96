package com.belvenix.datasource;

import com.belvenix.store.DataStructCache;
import com.belvenix.xml.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

/**
 * Loads a DataSource from its definition <code>&lt;ID&gt;.ds.xml</code> in the directories
 * that configuration names for datasources.
 */
public class DSRepo {

    /**
     * The DataSource defined in <code>&lt;ID&gt;.ds.xml</code>, or null if there is no such file.
     */
    public DataSource loadDS(String dataSourceID, DSRequest dsRequest) throws Exception {
        // A null directory means configuration names none for this ID, and the result is null
        // rather than an error.
        String dir = DataStructCache.getInstanceDir(dataSourceID, "datasources", "ds");
        if (dir == null) return null;
        // The file must sit directly in that directory; a missing path or a directory of that name
        // gives null.
        File file = new File(dir, dataSourceID + ".ds.xml");
        if (!file.isFile()) return null;

        Map config;
        // The file is read as UTF-8 whatever the platform default, and the reader is closed even
        // when parsing throws.
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            config = (Map)XML.toDSRecords(reader);
        } finally {
            reader.close();
        }
        DataSource ds = DataSource.fromConfig(config, dsRequest);
        // The path and modification time are stored only after fromConfig succeeds, recording
        // which file, as of which change, the DataSource was built from.
        ds.dsConfigFile = file.getPath();
        ds.configTimestamp = file.lastModified();
        return ds;
    }
}
