package com.belvenix.datasource;

/**
 * The repositories that DataSource definitions are loaded from, by ID; "default" is the
 * directories that configuration names.
 */
public class DSRepoRegistry {

    private static final DSRepo defaultRepo = new DSRepo();

    public static DSRepo loadDSRepo(String repoId) throws Exception {
        // Only the ID "default" is known; every other ID, null included, throws.
        if ("default".equals(repoId)) return defaultRepo;
        throw new Exception("No DataSource repository '" + repoId + "'");
    }
}
