package com.belvenix.datasource;

import java.util.Arrays;
import java.util.List;

/** Test DMI class: fetch answers Java beans, with a property ("secret") that the DataSources do not declare. */
public class BeanDMI {

    public static class Thing {
        private final long id;
        private final String name;

        Thing(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Derived from id, so a leak shows up as "hidden-1" or "hidden-2".
         */
        public String getSecret() {
            return "hidden-" + id;
        }
    }

    public List fetch() {
        // Always ids 1 and 2 with these names, which the tests search for.
        return Arrays.asList(new Thing(1, "bean one"), new Thing(2, "bean two"));
    }
}
